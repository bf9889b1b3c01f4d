/*
 * Creates and upgrades the on-device SQLite database named pki. It holds a pki table of per-PKI
 * settings and a certificate table linked to it through its pki column. The absolute file path is
 * kept so PkiDatabase can copy the file for backups.
 */
package it.valrevan.easypki;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class PkiOpenHelper extends SQLiteOpenHelper {

	private String path;
	
	PkiOpenHelper(Context context){
		// The schema is at version 2; opening an older stored version runs onUpgrade.
		super(context, "pki", null, 2);
		this.path = context.getDatabasePath("pki").getAbsolutePath();
	}

	public String getPath() {
		return path;
	}

	public void onCreate(SQLiteDatabase db) {
		db.execSQL(
		"CREATE TABLE pki (" +
		"_id integer primary key autoincrement, " +
		"last_serial integer not null, " +
		"validity_days integer not null, " +
		"key_length integer not null, " +
		"secret text not null, " +
		"country text not null, " +
		"state text not null, " +
		"locality text not null, " +
		"organization text not null, " +
		"organization_unit text not null, " +
		"auth_alg text not null " +
		");"
		);
		db.execSQL(
		"CREATE TABLE certificate (" +
		"_id integer primary key autoincrement, " +
		"pki integer not null, " +
		"is_ca integer not null, " +
		"serial integer not null, " +
		"cn text not null, " +
		"start_date datetime not null, " +
		"end_date datetime not null, " +
		"crt blob, " +
		"key blob, " +
		"status text not null " +
		");"
		);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only a version-1 database needs work. It gains the auth_alg column, which starts empty,
		// so every existing PKI is then set to SHA-1.
		switch(oldVersion) {
			case 1:
				db.execSQL(
					"ALTER TABLE pki " +
					"ADD COLUMN auth_alg text ;"
				);
				ContentValues values = new ContentValues();
				values.put("auth_alg", "SHA-1");
				db.update(
					"pki",
					values,
					null,
					null
				);
		}
	}
}
