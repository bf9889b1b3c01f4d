/*
 * Supplies the rows of the send-to list: a fixed save-to-SD-card row followed by every activity
 * that accepts ACTION_SEND for the MIME type. The constructor queries the package manager once, so
 * the list reflects the apps installed at that moment. getView reuses row views through a
 * ViewHolder tag and draws each label with its icon on the left.
 */
package it.valrevan.common.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import it.valrevan.common.DrawableIds;
import it.valrevan.common.LayoutIds;
import it.valrevan.common.StringIds;
import it.valrevan.common.ViewIds;

class ShareTargetAdapter extends BaseAdapter {

    Context context;
    /**
     * Raw list of ResolveInfo from queryIntentActivities; row n shows element n - 1.
     */
    List targets;

    public ShareTargetAdapter(Context context, String mimeType) {

        this.context = context;

        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType != null && !mimeType.isEmpty() ? mimeType : "*/*");
        targets = this.context.getPackageManager().queryIntentActivities(intent, 0);
    }

    // The first row is the "save to SD card" entry, followed by the share targets
    @Override
    public int getCount() {
        return targets.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // Translates a row to its target, so row 3 gives index 2; callers handle row 0 themselves.
        return targets.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        // The row position itself serves as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final View view;
        final ViewHolder holder;

        // A recycled view already carries its holder in its tag, so findViewById runs only when a
        // row is first inflated.
        if (convertView == null) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(LayoutIds.send_to_list_item, parent, false);
            holder = new ViewHolder();
            holder.labelView = (TextView) view.findViewById(ViewIds.text);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        final Drawable icon;
        if (position == 0) {
            holder.labelView.setText(context.getString(StringIds.save_to_sd_card));
            icon = context.getResources().getDrawable(DrawableIds.ic_sdcard);
        } else {
            final ResolveInfo app = (ResolveInfo) targets.get(position - 1);
            holder.labelView.setText(app.loadLabel(context.getPackageManager()));
            icon = app.loadIcon(context.getPackageManager());
        }

        // setCompoundDrawables shows nothing without bounds, so the icon is first sized to its
        // intrinsic width and height.
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        holder.labelView.setCompoundDrawables(icon, null, null, null);
        holder.labelView.setCompoundDrawablePadding(4);

        return view;
    }
}
