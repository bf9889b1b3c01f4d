/*
 * Turns rows of a certificate or PKI cursor into grid items. newView inflates the layout once and
 * stores its icon and label in a ViewHolder set as the view's tag. bindView reads that holder back
 * to set the icon and common name for each row.
 */
package it.valrevan.easypki;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.valrevan.free.easypki.R;

public class CertificateAdapter extends CursorAdapter {
	private Context context = null;

	public CertificateAdapter(Context ctx, LayoutInflater inflater,
			Cursor cursor) {
		super(ctx, cursor, 0);
		context = ctx;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(this.context);
		View view = inflater.inflate(R.layout.grid_item, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.icon = (ImageView) view.findViewById(R.id.image);
		holder.label = (TextView) view.findViewById(R.id.text);
		view.setTag(holder);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder) view.getTag();
		// A cursor without an is_ca column, such as the PKI list, gets the PKI icon; otherwise 1
		// marks a CA and any other value an ordinary certificate.
		int idx = cursor.getColumnIndex("is_ca");
		if(idx == -1) {
			holder.icon.setImageResource(R.drawable.ic_pki);
		} else if (cursor.getInt(idx) == 1) {
			holder.icon.setImageResource(R.drawable.ic_ca);
		} else {
			holder.icon.setImageResource(R.drawable.ic_crt);
		}
		String text = cursor.getString(cursor.getColumnIndex("cn"));
		holder.label.setText(text);
	}
}
