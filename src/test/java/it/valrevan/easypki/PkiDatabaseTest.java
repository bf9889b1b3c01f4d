/*
 * Tests PkiDatabase together with the certificate and key classes it stores. createPki generates a
 * key and a self-signed CA and inserts it as a PKI under PASSWORD. issue unlocks the PKI's secret
 * with that password, takes the next serial, signs with the CA key read back from the database and
 * stores the result. Certificates are checked by parsing their DER with the platform X.509
 * factory, and the database is checked through its cursors, updates, deletes, schema upgrade and
 * backup files.
 */
package it.valrevan.easypki;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;

import it.valrevan.easypki.cert.AsymmetricKey;
import it.valrevan.easypki.cert.AsymmetricKeyException;
import it.valrevan.easypki.cert.SubjectInfo;
import it.valrevan.easypki.cert.X509Certificate;
import it.valrevan.easypki.cert.X509CertificateException;

@RunWith(RobolectricTestRunner.class)
public class PkiDatabaseTest {

	static final String PASSWORD = "ca password";
	static final long DAY = 86400000L;
	/**
	 * Truncated to whole seconds, because certificate times hold no milliseconds; a START with
	 * milliseconds would not equal getStartDate after encoding.
	 */
	static final Date START = new Date(System.currentTimeMillis() / 1000 * 1000);
	/**
	 * Ends 365 days after START.
	 */
	static final Date END = new Date(START.getTime() + 365 * DAY);

	private PkiDatabase db;

	/**
	 * The state is empty, so the name holds no state field; it reads back as "" and is left out of
	 * the DirName line checked in exportsCertificateAndKey.
	 */
	static SubjectInfo name(String cn) {
		SubjectInfo info = new SubjectInfo();
		info.country = "IT";
		info.state = "";
		info.locality = "Roma";
		info.organization = "Valrevan";
		info.organizationalUnit = "PKI";
		info.commonName = cn;
		return info;
	}

	/** Job 2: a self-signed CA inserted as a new PKI. */
	static long createPki(PkiDatabase db, String cn) throws Exception {
		// The listener is called during generation and stops it by returning false; this one
		// always lets it continue.
		AsymmetricKey key = AsymmetricKey.generate(1024, (length, current) -> true);
		X509Certificate crt = new X509Certificate();
		crt.setSubjectName(name(cn));
		crt.setSerialNumber(1);
		crt.setStartDate(START);
		crt.setEndDate(END);
		crt.setPublicKey(key);
		crt.setCa(true);
		crt.sign(key, crt, "SHA-256");
		// Returns the new PKI's id. The CA takes serial 1, so certificates issued from the
		// database's next serial start at 2.
		return db.insertPki(PASSWORD, crt, key, "SHA-256");
	}

	static java.security.cert.X509Certificate parse(byte[] der) throws Exception {
		return (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(der));
	}

	/**
	 * Reads the cursor without moving it, so findCa must return it already positioned on the CA
	 * row.
	 */
	private X509Certificate ca(long pki) throws Exception {
		Cursor cursor = db.findCa(pki);
		X509Certificate ca = X509Certificate.fromPem(cursor.getBlob(cursor.getColumnIndex("crt")));
		cursor.close();
		return ca;
	}

	/**
	 * The key column holds PEM that opens only with the unlocked secret; a wrong secret throws
	 * AsymmetricKeyException.
	 */
	private AsymmetricKey caKey(long pki, String secret) throws Exception {
		Cursor cursor = db.findCa(pki);
		byte[] pem = cursor.getBlob(cursor.getColumnIndex("key"));
		cursor.close();
		return AsymmetricKey.fromPem(pem, secret);
	}

	/** Job 3: a certificate issued by the PKI's CA and stored with the secret. */
	private X509Certificate issue(long pki, X509Certificate ca, String cn, AsymmetricKey key) throws Exception {
		// Unlocks the secret with PASSWORD first; getSecret returns null for a wrong password, and
		// that null would be passed on.
		return issue(pki, db.getSecret(pki, PASSWORD), ca, cn, key);
	}

	private X509Certificate issue(long pki, String secret, X509Certificate ca, String cn, AsymmetricKey key)
			throws Exception {
		X509Certificate crt = new X509Certificate();
		crt.setSubjectName(name(cn));
		// Each call takes the next serial from the database, so the client gets 2 and the server
		// 3.
		crt.setSerialNumber(db.nextSerial(pki));
		crt.setStartDate(START);
		crt.setEndDate(END);
		crt.setPublicKey(key);
		// Only the certificate named server gets the server profile; every other one is issued as
		// a client certificate.
		crt.setServerCert(cn.equals("server"));
		// The certificate is signed with the CA key from the database, with the CA certificate as
		// issuer, then stored under the secret along with its private key.
		crt.sign(caKey(pki, secret), ca, "SHA-256");
		db.addCertificate(pki, secret, crt, key);
		return crt;
	}

	@Before
	public void setUp() {
		db = new PkiDatabase(RuntimeEnvironment.getApplication());
		db.open();
	}

	@After
	public void tearDown() {
		db.close();
	}

	@Test
	public void createPkiStoresCaAndListsIt() throws Exception {
		// The one-element array lets the lambda count its calls, and the pre-increment makes every
		// answer true, so generation completes and shows the listener ran.
		int[] progress = {0};
		AsymmetricKey key = AsymmetricKey.generate(1024, (length, current) -> ++progress[0] > 0);
		assertTrue(progress[0] > 0);
		assertEquals(1024, key.getBits());

		long pki = createPki(db, "Root CA");
		assertTrue(db.hasCa("Root CA"));
		assertFalse(db.hasCa("Other CA"));
		Cursor list = db.listCertificates();
		assertTrue(list.moveToFirst());
		assertEquals(pki, list.getLong(list.getColumnIndex("_id")));
		assertEquals("Root CA", list.getString(list.getColumnIndex("cn")));
		list.close();

		java.security.cert.X509Certificate ca = parse(ca(pki).toDer());
		ca.verify(ca.getPublicKey());
		assertEquals(ca.getSubjectX500Principal(), ca.getIssuerX500Principal());
		// Integer.MAX_VALUE is how the platform reports a CA with no path length limit; key usage
		// bit 5 is keyCertSign.
		assertEquals(Integer.MAX_VALUE, ca.getBasicConstraints());
		assertTrue(ca.getKeyUsage()[5]);
	}

	@Test(expected = AsymmetricKeyException.class)
	public void keyGenerationStopsWhenListenerAnswersFalse() throws Exception {
		AsymmetricKey.generate(1024, (length, current) -> false);
	}

	@Test
	public void unlockAndIssueClientAndServerCertificates() throws Exception {
		long pki = createPki(db, "Root CA");
		// The right password returns the secret, and a wrong one returns null rather than
		// throwing.
		assertNotNull(db.getSecret(pki, PASSWORD));
		assertNull(db.getSecret(pki, "wrong password"));

		X509Certificate ca = ca(pki);
		// the profile comes from each certificate's own flags, never from the CA's
		ca.setCa(true);
		issue(pki, ca, "client", AsymmetricKey.generate(1024, null));
		X509Certificate server = issue(pki, ca, "server", AsymmetricKey.generate(1024, null));
		// The CA holds serial 1, the client 2 and the server 3.
		assertEquals(3, server.getSerialNumber());

		assertTrue(db.hasCertificate(pki, "client"));
		assertFalse(db.hasCertificate(pki, "nobody"));
		Cursor found = db.findCertificates(pki);
		// findCertificates includes the CA row, which makes three rows.
		assertEquals(3, found.getCount());
		java.security.cert.X509Certificate caCrt = parse(ca.toDer());
		while (found.moveToNext()) {
			Cursor row = db.getCertificate(found.getLong(found.getColumnIndex("_id")));
			java.security.cert.X509Certificate crt =
					parse(X509Certificate.fromPem(row.getBlob(row.getColumnIndex("crt"))).toDer());
			crt.verify(caCrt.getPublicKey());
			String cn = row.getString(row.getColumnIndex("cn"));
			if (!cn.equals("Root CA")) {
				assertEquals(caCrt.getSubjectX500Principal(), crt.getIssuerX500Principal());
				// -1 means not a CA. Key usage bit 2 is keyEncipherment and is set only for the
				// server. The first extended key usage is serverAuth for the server and clientAuth
				// otherwise.
				assertEquals(-1, crt.getBasicConstraints());
				boolean isServer = cn.equals("server");
				assertEquals(isServer, crt.getKeyUsage()[2]);
				assertEquals(isServer ? "1.3.6.1.5.5.7.3.1" : "1.3.6.1.5.5.7.3.2",
						crt.getExtendedKeyUsage().get(0));
			}
			row.close();
		}
		found.close();
	}

	@Test
	public void wrongPasswordAndUnknownDigestAreRefused() throws Exception {
		long pki = createPki(db, "Root CA");
		try {
			caKey(pki, "wrong password");
			fail("key read with a wrong password");
		} catch (AsymmetricKeyException e) {
			assertNotNull(e.getMessage());
		}
		X509Certificate crt = new X509Certificate();
		crt.setSubjectName(name("client"));
		try {
			crt.sign(caKey(pki, db.getSecret(pki, PASSWORD)), ca(pki), "MD5");
			fail("signed with an unknown digest");
		} catch (X509CertificateException expected) {
		}
	}

	@Test
	public void exportsCertificateAndKey() throws Exception {
		long pki = createPki(db, "Root CA");
		X509Certificate ca = ca(pki);
		AsymmetricKey key = AsymmetricKey.generate(1024, null);
		X509Certificate crt = issue(pki, ca, "client", key);

		assertTrue(new String(crt.toPem()).startsWith("-----BEGIN CERTIFICATE-----"));
		// A PEM round trip gives back an equal certificate.
		assertEquals(parse(crt.toDer()), parse(X509Certificate.fromPem(crt.toPem()).toDer()));
		SubjectInfo subject = crt.getSubjectName();
		assertEquals("client", subject.commonName);
		assertEquals("PKI", subject.organizationalUnit);
		assertEquals("", subject.state);
		assertEquals(2, crt.getSerialNumber());
		assertEquals(START, crt.getStartDate());
		assertEquals(END, crt.getEndDate());

		KeyStore p12 = KeyStore.getInstance("PKCS12");
		// toPkcs12 bundles the key, the certificate and the CA under the given password, and the
		// chain holds the leaf followed by the self-signed CA.
		p12.load(new ByteArrayInputStream(crt.toPkcs12(key, ca, "p12")), "p12".toCharArray());
		String alias = p12.aliases().nextElement();
		assertNotNull(p12.getKey(alias, "p12".toCharArray()));
		Certificate[] chain = p12.getCertificateChain(alias);
		assertEquals(2, chain.length);
		chain[1].verify(chain[1].getPublicKey());
		// A missing key or a missing password makes toPkcs12 return null.
		assertNull(crt.toPkcs12(null, ca, "p12"));
		assertNull(crt.toPkcs12(key, ca, null));

		String text = crt.toString();
		// The printed version 3 comes with its encoded value 2 in parentheses.
		assertTrue(text.startsWith("Certificate:\n  Data:\n    Version: 3 (0x2)\n"));
		// the authority key identifier names the issuer of the CA certificate
		assertTrue(text.contains("\n        DirName:/C=IT/L=Roma/O=Valrevan/OU=PKI/CN=Root CA\n"));

		// toPem(password) gives encrypted PKCS#8 that fromPem opens with the same password, while
		// toDer gives PKCS#8 that the RSA key factory accepts directly.
		assertTrue(new String(key.toPem("key")).contains("BEGIN ENCRYPTED PRIVATE KEY"));
		assertEquals(1024, AsymmetricKey.fromPem(key.toPem("key"), "key").getBits());
		KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key.toDer()));
	}

	@Test
	public void updatesAndDeletesPki() throws Exception {
		long pki = createPki(db, "Root CA");
		String secret = db.getSecret(pki, PASSWORD);
		// The arguments after the new password are validity days, key length, digest, country,
		// state, locality, organization and unit. An empty new password leaves the old one
		// working.
		db.updatePki(pki, secret, "", 30, 2048, "SHA-512", "FR", "IDF", "Paris", "Org", "Unit");
		assertEquals(secret, db.getSecret(pki, PASSWORD));
		// A non-empty password protects the same secret again, so only the new password unlocks
		// it.
		db.updatePki(pki, secret, "new password", 30, 2048, "SHA-512", "FR", "IDF", "Paris", "Org", "Unit");
		assertNull(db.getSecret(pki, PASSWORD));
		assertEquals(secret, db.getSecret(pki, "new password"));
		Cursor row = db.getPki(pki);
		assertEquals(30, row.getInt(row.getColumnIndex("validity_days")));
		assertEquals("SHA-512", row.getString(row.getColumnIndex("auth_alg")));
		assertEquals("Unit", row.getString(row.getColumnIndex("organization_unit")));
		row.close();

		issue(pki, secret, ca(pki), "client", AsymmetricKey.generate(1024, null));
		assertTrue(db.hasCertificate(pki, "client"));
		Cursor found = db.findCertificates(pki);
		// Deletes only non-CA rows, since the CA row, flagged by is_ca, must remain for hasCa to
		// stay true.
		while (found.moveToNext())
			if (found.getInt(found.getColumnIndex("is_ca")) == 0)
				db.deleteCertificate(found.getLong(found.getColumnIndex("_id")));
		found.close();
		assertFalse(db.hasCertificate(pki, "client"));
		assertTrue(db.hasCa("Root CA"));

		// deletePki removes the PKI row and every certificate of it, the CA included.
		db.deletePki(pki);
		assertFalse(db.hasCa("Root CA"));
		assertEquals(0, db.findCertificates(pki).getCount());
		assertEquals(0, db.getPki(pki).getCount());
	}

	@Test
	public void upgradeFromVersionOneAddsAuthAlg() {
		db.close();
		// Replaces the database file with a version-1 schema that has no auth_alg column.
		File path = RuntimeEnvironment.getApplication().getDatabasePath("pki");
		path.delete();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
		old.execSQL("CREATE TABLE pki (_id integer primary key autoincrement, last_serial integer not null, "
				+ "validity_days integer not null, key_length integer not null, secret text not null, "
				+ "country text not null, state text not null, locality text not null, "
				+ "organization text not null, organization_unit text not null)");
		old.execSQL("INSERT INTO pki VALUES (1, 1, 365, 2048, 'x', 'IT', '', '', '', '')");
		old.setVersion(1);
		old.close();

		// Reopening runs the upgrade, which gives the existing row an auth_alg of SHA-1.
		db.open();
		Cursor row = db.getPki(1);
		assertEquals("SHA-1", row.getString(row.getColumnIndex("auth_alg")));
		row.close();
	}

	@Test
	public void backupIsExportedAndImported() throws Exception {
		long pki = createPki(db, "Root CA");
		File backup = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pki.bak");
		// The file on disk doesn't begin with the SQLite header text, so it isn't a plain copy of
		// the database.
		assertTrue(db.exportBackup(backup.getPath()));
		byte[] head = new byte[6];
		new FileInputStream(backup).read(head);
		assertNotEquals("SQLite", new String(head));
		// a failed export leaves the database open
		assertFalse(db.exportBackup(new File(backup.getParent(), "missing/pki.bak").getPath()));
		assertTrue(db.hasCa("Root CA"));

		db.deletePki(pki);
		assertFalse(db.hasCa("Root CA"));
		// Import replaces the current data with the backup, which brings the deleted PKI back
		// under its old id and password.
		assertTrue(db.importBackup(backup.getPath()));
		assertTrue(db.hasCa("Root CA"));
		assertNotNull(db.getSecret(pki, PASSWORD));
	}

	@Test
	public void fileThatIsNoBackupIsRefusedAndDatabaseKept() throws Exception {
		createPki(db, "Root CA");
		File other = new File(RuntimeEnvironment.getApplication().getCacheDir(), "other.bak");
		FileOutputStream out = new FileOutputStream(other);
		// A file of 4096 zero bytes isn't a backup: import fails, and the open database still
		// serves reads and writes.
		out.write(new byte[4096]);
		out.close();
		assertFalse(db.importBackup(other.getPath()));
		assertTrue(db.hasCa("Root CA"));
		createPki(db, "Second CA");
		assertTrue(db.hasCa("Second CA"));
	}
}
