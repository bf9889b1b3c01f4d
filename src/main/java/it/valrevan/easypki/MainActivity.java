/*
 * Opens a PkiDatabase in onCreate and shows the cursor from listCertificates in a grid through
 * CertificateAdapter. onDestroy closes that database, so the adapter's cursor is read only while
 * the activity is alive.
 */
package it.valrevan.easypki;

import android.app.Activity;
import android.os.Bundle;
import android.widget.GridView;

import it.valrevan.free.easypki.R;

/**
 * The launcher: shows every PKI of the database in a grid.
 */
public class MainActivity extends Activity {
	private PkiDatabase database = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		database = new PkiDatabase(this);
		database.open();
		GridView grid = (GridView) findViewById(R.id.grid);
		grid.setAdapter(new CertificateAdapter(this, getLayoutInflater(), database.listCertificates()));
	}

	@Override
	protected void onDestroy() {
		database.close();
		super.onDestroy();
	}
}
