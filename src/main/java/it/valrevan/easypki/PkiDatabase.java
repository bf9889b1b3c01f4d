/*
 * Stores PKIs and their certificates in SQLite and guards each PKI with a password-protected
 * secret. Callers must call open before any query and close afterwards; exportBackup and
 * importBackup close and reopen the connection themselves. Each pki row keeps a random 16-byte
 * secret encrypted under a key derived from the password. getSecret decrypts it, and that Base64
 * result is the password under which certificate private keys are written as PEM. One Cipher and
 * one MessageDigest are shared by all instances and re-initialised for every operation.
 */
package it.valrevan.easypki;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateUtils;
import android.util.Base64;

import it.valrevan.easypki.cert.AsymmetricKey;
import it.valrevan.easypki.cert.SubjectInfo;
import it.valrevan.easypki.cert.X509Certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.Key;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PkiDatabase {

	private PkiOpenHelper helper = null;
	private SQLiteDatabase database = null;
	/**
	 * Both fields stay null if either algorithm cannot be obtained, and every method that uses
	 * them then ends in its catch block.
	 */
	private static Cipher cipher;
	private static MessageDigest digest;
	
	static {
		cipher = null;
		digest = null;
		try {
			cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			digest = MessageDigest.getInstance("MD5");
		} catch(Exception e) {}
	}
	
	public PkiDatabase(Context context){
		helper = new PkiOpenHelper(context);
	}
	
	/**
	 * Takes an already decrypted Base64 secret and decodes it. It encrypts it with the 16-byte MD5
	 * digest of the password as the AES key, then Base64-encodes the result again; any failure
	 * yields null.
	 */
	private String encrypt(String password, String secret) {
		String encrypted = null;
		try {
			byte [] raw = Base64.decode(secret,Base64.NO_WRAP);
			digest.reset();
			Key key = new SecretKeySpec(digest.digest(password.getBytes()), "AES");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			byte [] out = cipher.doFinal(raw);
			encrypted = Base64.encodeToString(out,Base64.NO_WRAP);
		} catch(Exception e) {
			encrypted = null;
		}
		return encrypted;
	}
	
	/**
	 * Reverses generateSecret. A wrong password either makes doFinal throw on bad padding or
	 * leaves plaintext without the three marker bytes, and both cases return null. On success the
	 * whole 16-byte plaintext, marker included, comes back as Base64, the form encrypt expects.
	 */
	private String decrypt(String password, String enc) {
		String decrypted = null;
		try {
			byte [] raw = Base64.decode(enc,Base64.NO_WRAP);
			digest.reset();
			Key key = new SecretKeySpec(digest.digest(password.getBytes()), "AES");
			cipher.init(Cipher.DECRYPT_MODE, key);
			byte [] out = cipher.doFinal(raw);
			if(out[0] == 0x50 && out[1] == 0x57 && out[2] == 0x44) {
				decrypted = Base64.encodeToString(out,Base64.NO_WRAP);
			} else {
				decrypted = null;
			}
		} catch(Exception e) {
			decrypted = null;
		}
		return decrypted;
	}

	/**
	 * The random bytes after the marker make each secret unique. The 16 plaintext bytes pad to 32
	 * bytes of ciphertext, which is stored as Base64 in the pki table, or null on failure.
	 */
	private String generateSecret(String password) {
		String secretEnc = null;
		byte [] secret = new byte[16];
		SecureRandom random = new SecureRandom();
		random.nextBytes(secret);
		// "PWD" marker, checked on decryption to detect a wrong password
		secret[0] = 0x50;
		secret[1] = 0x57;
		secret[2] = 0x44;
		try {
			digest.reset();
			Key key = new SecretKeySpec(digest.digest(password.getBytes()), "AES");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			byte [] out = cipher.doFinal(secret);
			secretEnc = Base64.encodeToString(out,Base64.NO_WRAP);
		} catch(Exception e) {
			secretEnc = null;
		}
		return secretEnc;
	}

	/**
	 * Calling open twice keeps the first connection; close clears the field, so a later open gets
	 * a fresh one.
	 */
	public void open() {
		if(this.database == null)
			this.database = helper.getWritableDatabase();		
	}

	public void close() {
		if(this.database != null)
			this.database.close();
		this.database = null;
	}

	/**
	 * The pki row is inserted before the CA certificate because that certificate's key is stored
	 * under the secret decrypted from the row just written.
	 */
	public long insertPki(String password, X509Certificate crt, AsymmetricKey key, String hashAlg) {
		long id = 0;
		ContentValues values = new ContentValues();
		// The CA's serial seeds last_serial, so nextSerial continues from it.
		values.put("last_serial", crt.getSerialNumber());
		// Integer division rounds the remaining time down to whole days before adding one: an end
		// date 10.5 days away gives 10 + 1 = 11.
		long validityDays = (crt.getEndDate().getTime() -
				(new Date()).getTime())/DateUtils.DAY_IN_MILLIS + 1;
		values.put("validity_days", validityDays);
		values.put("key_length", key.getBits());
		values.put("secret",generateSecret(password));
		SubjectInfo info = crt.getSubjectName();
		values.put("country", info.country);
		values.put("state", info.state);
		values.put("locality", info.locality);
		values.put("organization", info.organization);
		values.put("organization_unit", info.organizationalUnit);
		values.put("auth_alg", hashAlg);
		id = this.database.insert("pki", null, values);
		insertCertificate(id, getSecret(id, password), true, crt, key);
		return id;
	}
	
	/**
	 * secret must be the decrypted value from getSecret. A non-empty auth re-encrypts that same
	 * secret under the new password, so keys already stored under it stay readable. An empty auth
	 * leaves the stored secret and old password unchanged.
	 */
	public void updatePki(long id, String secret, String auth, int days, int len, String alg,
			String country, String state, String locality,
			String organization, String organizationUnit) {
		ContentValues values = new ContentValues();
		if(!auth.isEmpty())
			values.put("secret", this.encrypt(auth, secret));
		values.put("validity_days", days);
		values.put("key_length", len);
		values.put("auth_alg", alg);
		values.put("country", country);
		values.put("state", state);
		values.put("locality", locality);
		values.put("organization", organization);
		values.put("organization_unit", organizationUnit);
		this.database.update("pki", values, "_id = " +
		Long.toString(id), null);
	}

	/**
	 * Removes the PKI row and then every certificate that belongs to it.
	 */
	public void deletePki(long id){
		this.database.delete("pki", "_id = " + Long.toString(id), null);
		this.database.delete("certificate", "pki = " + Long.toString(id), null);
	}
	
	public void deleteCertificate(long id){
		this.database.delete("certificate", "_id = " + Long.toString(id), null);
	}

	/**
	 * The returned cursor is already moved to the matching row, or past the end if none matches;
	 * the caller closes it.
	 */
	public Cursor getPki(long id) {
		String columns [] = null;
		String selection = "_id = " + Long.toString(id);
		String order = null;
		Cursor cursor = null;
		cursor = this.database.query("pki", columns, selection, null, null, null, order);
		cursor.moveToFirst();
		return cursor;
	}

	/**
	 * Returns one row per valid CA certificate. pki._id is aliased to _id as CursorAdapter
	 * requires, so a selected row yields the PKI id. With no is_ca column, CertificateAdapter
	 * shows these rows with the PKI icon.
	 */
	public Cursor listCertificates(){
		String tables = "pki inner join certificate on pki._id = certificate.pki";
		String columns [] = new String [] {"pki._id as _id", "certificate.serial as serial", "certificate.cn as cn"};
		String selection = "certificate.is_ca = 1 AND certificate.status = 'V'";
		String order = null;
		Cursor cursor = null;
		cursor = this.database.query(tables , columns, selection, null, null, null, order);
		return cursor;
	}

	/**
	 * Reads last_serial, adds one, stores it and returns it, so a stored 5 yields 6 and the next
	 * call 7. The PKI row with this id is expected to exist.
	 */
	public long nextSerial(long pki) {
		String columns [] = new String [] {"last_serial"};
		String selection = "_id = " + Long.toString(pki);
		Cursor cursor = this.database.query("pki", columns, selection, null, null, null, null);
		int idx = cursor.getColumnIndex("last_serial");
		cursor.moveToFirst();
		long serial = cursor.getLong(idx);
		cursor.close();
		serial++;
		updateLastSerial(pki,serial);
		return serial;
	}

	private void updateLastSerial(long pki, long serial) {
		ContentValues values = new ContentValues();
		values.put("last_serial", serial);
		this.database.update("pki", values, "_id = " +
				Long.toString(pki), null);
	}
	
	/**
	 * Every stored certificate starts with status V, which all lookups below filter on. Dates are
	 * kept as milliseconds since the epoch, and the private key is written as PEM protected by the
	 * given password.
	 */
	private void insertCertificate(long id, String password, boolean ca,
			X509Certificate crt, AsymmetricKey key) {
		ContentValues values = new ContentValues();
		values.put("pki", id);
		values.put("serial", crt.getSerialNumber());
		values.put("is_ca", (ca ? 1 : 0));
		values.put("cn",crt.getSubjectName().commonName);
		values.put("start_date",crt.getStartDate().getTime());
		values.put("end_date",crt.getEndDate().getTime());
		values.put("status","V");
		values.put("crt",crt.toPem());
		values.put("key",key.toPem(password));
		this.database.insert("certificate", null, values);
	}

	/**
	 * Stores an ordinary certificate, with is_ca 0, under the PKI with this id.
	 */
	public void addCertificate(long id, String password, X509Certificate crt, AsymmetricKey key) {
		insertCertificate(id, password, false, crt, key);
	}

	/**
	 * Returns the valid CA certificate of a PKI, positioned on its first row; the caller closes
	 * the cursor.
	 */
	public Cursor findCa(long id) {
		String columns [] = null;
		String selection = "pki = " + Long.toString(id)
				+ " AND is_ca = 1 AND status = 'V'";
		Cursor cursor = null;
		cursor = this.database.query("certificate", columns, selection,
				null, null, null, null);
		cursor.moveToFirst();
		return cursor;
	}

	public Cursor findCertificates(long id) {
		// is_ca is selected so CertificateAdapter can choose the CA or certificate icon per row;
		// _id here is the certificate id.
		String columns [] = new String [] {"_id","serial","cn","is_ca"};
		String selection = "pki = " + Long.toString(id)
				+ " AND status = 'V'";
		Cursor cursor = null;
		cursor = this.database.query("certificate", columns, selection,
				null, null, null, null);
		return cursor;
	}

	/**
	 * Matches the common name across every PKI, not just one, and passes the name as a bound
	 * argument.
	 */
	public boolean hasCa(String commonName) {
		boolean hasCa = false;
		String columns [] = null;
		String selection = "cn = ? AND is_ca = 1 AND status = 'V'";
		String selectionArgs [] = new String [] {String.valueOf(commonName)};
		Cursor cursor = null;
		cursor = this.database.query("certificate", columns, selection,
				selectionArgs, null, null, null);
		hasCa = cursor.getCount() > 0;
		cursor.close();
		return hasCa;
	}

	/**
	 * True if this PKI already has a valid certificate of either kind with this common name.
	 */
	public boolean hasCertificate(long id, String commonName) {
		boolean hasCert = false;
		String columns [] = null;
		String selection = "pki = " + Long.toString(id)
				+ " AND cn = ? AND status = 'V'";
		String selectionArgs [] = new String [] {String.valueOf(commonName)};
		Cursor cursor = null;
		cursor = this.database.query("certificate", columns, selection,
				selectionArgs, null, null, null);
		hasCert = cursor.getCount() > 0;
		cursor.close();
		return hasCert;
	}
	
	/**
	 * Returns the decrypted secret as Base64, or null when the password does not decrypt it.
	 */
	public String getSecret(long id, String password) {
		String secret = null;
		Cursor cursor = getPki(id);
		secret = decrypt(password, cursor.getString(cursor.getColumnIndex("secret")));
		cursor.close();
		return secret;
	}

	/**
	 * Finds only a valid certificate; the cursor is positioned on it and must be closed by the
	 * caller.
	 */
	public Cursor getCertificate(long id) {
		String columns [] = null;
		String selection = "_id = " + Long.toString(id)
				+ " AND status = 'V'";
		Cursor cursor = null;
		cursor = this.database.query("certificate", columns, selection,
				null, null, null, null);
		cursor.moveToFirst();
		return cursor;
	}

	public boolean exportBackup(String fileName) {
		boolean exported = true;
		File out = null;
		File in = null;
		FileInputStream istream = null;
		FileOutputStream ostream = null;
		// The connection is closed first so the file is not in use while it is read, and it is
		// reopened at the end whatever the outcome.
		this.close();
        try {
            byte in_buf[] = new byte[1024];
            byte out_buf[] = null;
            in = new File(helper.getPath());
            out = new File(fileName);
            istream = new FileInputStream(in);
            ostream = new FileOutputStream(out);
            // Uses the same key derivation as importBackup, so a file exported here decrypts
            // there.
            Key key = new SecretKeySpec(digest.digest(ExportDirectory.BACKUP_KEY), "AES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // Each read of up to 1024 bytes is encrypted as it arrives; doFinal after the loop
            // emits the last padded block.
            do {
                int size = istream.read(in_buf);
                if(size == -1)
                    break;
                out_buf = cipher.update(in_buf, 0, size);
                ostream.write(out_buf);
            } while(true);
            out_buf = cipher.doFinal();
            ostream.write(out_buf);
            istream.close();
            ostream.close();
        } catch(Exception e) {
            exported = false;
            try {
                istream.close();
                ostream.close();
            } catch(Exception closeError) {}
        }
        this.open();
		return exported;
	}

	/**
	 * Replaces the live database with a decrypted backup. It returns true only if the whole file
	 * decrypted and its first chunk looked like SQLite. If the current file cannot be renamed,
	 * nothing is replaced and false is returned.
	 */
	public boolean importBackup(String fileName) {
		boolean imported = false;
		File out = null;
		File in = null;
        File bak = null;
		FileInputStream istream = null;
		FileOutputStream ostream = null;
		this.close();
		// keep the current database as .bak until the import has succeeded
		if(new File(helper.getPath()).renameTo(new File(helper.getPath()+".bak"))) {
            bak = new File(helper.getPath()+".bak");
			byte in_buf[] = new byte[1024];
			byte out_buf[] = null;
			in = new File(fileName);
			out = new File(helper.getPath());
			try {
				istream = new FileInputStream(in);
				ostream = new FileOutputStream(out);
				Key key = new SecretKeySpec(digest.digest(ExportDirectory.BACKUP_KEY), "AES");
				cipher.init(Cipher.DECRYPT_MODE, key);
                boolean checked = false;
                do {
                    int size = istream.read(in_buf);
                    if(size == -1) break;
                    out_buf = cipher.update(in_buf, 0, size);
                    if(checked == false) {
                        // A SQLite database file starts with the text SQLite, so a wrong key or an
                        // unrelated file fails here. A first chunk shorter than six bytes throws
                        // too and is handled the same way.
                        if(!"SQLite".equals(new String(out_buf, 0, 6))) {
                            istream.close();
                            ostream.close();
                            throw new Exception("Bad format!");
                        }
                        checked = true;
                    }
                    ostream.write(out_buf);
                } while(true);
                out_buf = cipher.doFinal();
				ostream.write(out_buf);
				istream.close();
				ostream.close();
			} catch (Exception e) {
				// On any error the partial output is deleted and the .bak file renamed back,
				// restoring the previous database before reopening.
				try {
					istream.close();
					ostream.close();
				} catch(Exception closeError) {}
				out.delete();
                bak.renameTo(new File(helper.getPath()));
                this.open();
                return imported;
			}
            // The old copy is discarded only after the new file was written completely.
            bak.delete();
			this.open();
			imported = true;
		} else {
			this.open();
		}
		return imported;
	}
}
