/*
 * Builds, reads and exports certificates held as native objects. A new certificate gets its
 * subject, serial, dates, public key and profile flags, then sign is called with the issuer
 * certificate and the signing key. sign copies the issuer's subject into this certificate's issuer
 * name, adds extensions with the issuer as context, and signs with the named digest. Getters read
 * back through the same handle. PEM, DER and PKCS#12 export return native byte arrays.
 */
package it.valrevan.easypki.cert;

import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Wraps a native certificate handle. The flags below are this certificate's own and choose which
 * extensions sign adds.
 */
public class X509Certificate {
  
  /**
   * Zero means no native object; free sets it back to zero.
   */
  private long handle = 0;
  private boolean ca = false;
  private boolean serverCert = false;
  /**
   * Negative leaves pathlen out of basicConstraints; it is read only when ca is true.
   */
  private int pathLength = -1;
  /**
   * Joined into the subjectAltName value by formatSubjectAltNames; Hashtable iteration order is
   * not insertion order.
   */
  private Map subjectAltNames = new Hashtable();
  
  static {
    System.loadLibrary("easypki");
  }

  /**
   * A zero handle means native allocation failed, and the exception carries the native error text.
   */
  public X509Certificate() throws X509CertificateException {
    handle = _alloc();
    if (handle == 0) {
      throw new X509CertificateException();
    }
  }

  private static native boolean _addExtension(long handle, String key, String value, long ctxHandle);
  
  private static native long _alloc();

  private static native void _free(long handle);
  
  private static native long _fromPem(byte[] bytes);
  
  private static native String _getEndDate(long handle);
  
  private static native long _getSerialNumber(long handle);
  
  private static native String _getStartDate(long handle);

  private static native String _getSubjectNameEntry(long handle, String type);
  
  private static native boolean _hasExtension(long handle, String key);
  
  private static native void _setEndDate(long handle, String endDate);
  
  private static native void _setIssuerNameEntry(long handle, String type, String value);
  
  private static native void _setPublicKey(long handle, long keyHandle);
  
  private static native void _setSerialNumber(long handle, long serial);
  
  private static native void _setStartDate(long handle, String startDate);
  
  private static native void _setSubjectNameEntry(long handle, String type, String value);
  
  private static native boolean _sign(long handle, long keyHandle, long caHandle, int digest);
  
  private static native byte[] _toDer(long handle);
  
  private static native byte[] _toPem(long handle);
  
  private static native byte[] _toPkcs12(long handle, long keyHandle, long caHandle, String password);
  
  private static native String _toString(long handle);
  
  public static X509Certificate fromPem(byte[] bytes) throws X509CertificateException {
    // The constructor's allocation runs first, and the parsed handle is then assigned over it.
    X509Certificate c = new X509Certificate();
    c.handle = _fromPem(bytes);
    if (c.handle == 0) {
      throw new X509CertificateException();
    }
    return c;
  }
  
  private void setIssuerName(SubjectInfo name) {
    // sign passes the CA's subject here, so the issuer entries match the CA's subject entry by
    // entry, in C, ST, L, O, OU, CN order.
    _setIssuerNameEntry(handle, "C", name.country);
    _setIssuerNameEntry(handle, "ST", name.state);
    _setIssuerNameEntry(handle, "L", name.locality);
    _setIssuerNameEntry(handle, "O", name.organization);
    _setIssuerNameEntry(handle, "OU", name.organizationalUnit);
    _setIssuerNameEntry(handle, "CN", name.commonName);
  }
  
  // Builds "type:value,type:value" or returns null when there are no entries
  private String formatSubjectAltNames() {
    String sans = null;
    // An empty map gives null rather than an empty string.
    if (!subjectAltNames.isEmpty()) {
      sans = "";
      Set entries = subjectAltNames.entrySet();
      Iterator it = entries.iterator();
      while (it.hasNext()) {
        Map.Entry entry = (Map.Entry) it.next();
        sans += entry.getKey() + ":" + entry.getValue() + ",";
      }
      // Drops the trailing comma: one entry DNS with value host builds "DNS:host," and returns
      // "DNS:host".
      sans = sans.substring(0, sans.length() - 1);
    }
    return sans;
  }
  
  public long getSerialNumber() {
    return _getSerialNumber(handle);
  }

  public void setSerialNumber(long sn) {
    _setSerialNumber(handle, sn);
  }

  public void setPublicKey(AsymmetricKey key) {
    _setPublicKey(handle, key.getHandle());
  }
  
  /**
   * Extensions are added to this certificate with ca.handle as the issuer context. The profile
   * comes from this object's flags, not from ca's flags.
   */
  public void sign(AsymmetricKey key, X509Certificate ca, String digest) throws X509CertificateException {
    // The CA subject comes through getSubjectName, so missing entries arrive as empty, trimmed
    // strings.
    setIssuerName(ca.getSubjectName());
    // The boolean result is ignored even when the value is null; whether the extension was really
    // added is asked separately below.
    _addExtension(handle, "subjectAltName", formatSubjectAltNames(), ca.handle);
    _addExtension(handle, "subjectKeyIdentifier", "hash", ca.handle);
    if (_hasExtension(handle, "subjectAltName")) {
      // issuer:copy takes the issuer's alternative names from the CA context, so it is added only
      // once a subjectAltName exists.
      _addExtension(handle, "issuerAltName", "issuer:copy", ca.handle);
    }
    if (this.ca) {
      // Example: pathLength 0 gives "critical,CA:true,pathlen:0", while -1 takes the else branch
      // with no pathlen.
      if (pathLength >= 0) {
        _addExtension(handle, "basicConstraints", "critical,CA:true,pathlen:" + Integer.toString(pathLength), ca.handle);
      }
      else {
        _addExtension(handle, "basicConstraints", "critical,CA:true", ca.handle);
      }
      _addExtension(handle, "authorityKeyIdentifier", "keyid:always,issuer:always", ca.handle);
      _addExtension(handle, "keyUsage", "critical,cRLSign,keyCertSign,digitalSignature", ca.handle);
    }
    else {
      // End-entity profile: serverCert picks server or client key usage, extended key usage and
      // nsCertType.
      _addExtension(handle, "basicConstraints", "critical,CA:false", ca.handle);
      _addExtension(handle, "authorityKeyIdentifier", "keyid,issuer:always", ca.handle);
      if (serverCert) {
        _addExtension(handle, "keyUsage", "critical,digitalSignature,keyEncipherment", ca.handle);
        _addExtension(handle, "extendedKeyUsage", "serverAuth", ca.handle);
        _addExtension(handle, "nsCertType", "server", ca.handle);
      }
      else {
        _addExtension(handle, "keyUsage", "critical,digitalSignature", ca.handle);
        _addExtension(handle, "extendedKeyUsage", "clientAuth", ca.handle);
        _addExtension(handle, "nsCertType", "client", ca.handle);
      }
    }
    // Digest name to the index expected by the native signer
    int digestIndex = 0;
    // Only these six exact names are accepted, so "SHA-256" maps to 3, and any other string, null
    // included, throws before native signing starts.
    if ("SHA".equals(digest)) {
      digestIndex = 0;
    }
    else 
    if ("SHA-1".equals(digest)) {
      digestIndex = 1;
    }
    else 
    if ("SHA-224".equals(digest)) {
      digestIndex = 2;
    }
    else 
    if ("SHA-256".equals(digest)) {
      digestIndex = 3;
    }
    else 
    if ("SHA-384".equals(digest)) {
      digestIndex = 4;
    }
    else 
    if ("SHA-512".equals(digest)) {
      digestIndex = 5;
    }
    else {
      throw new X509CertificateException();
    }
    // A false return throws with the native error text; the extensions added above stay on this
    // certificate.
    boolean ret = _sign(handle, key.getHandle(), ca.handle, digestIndex);
    if (!ret) {
      throw new X509CertificateException();
    }
  }

  /**
   * Values go to native code as they are, in the same order setIssuerName uses.
   */
  public void setSubjectName(SubjectInfo name) {
    _setSubjectNameEntry(handle, "C", name.country);
    _setSubjectNameEntry(handle, "ST", name.state);
    _setSubjectNameEntry(handle, "L", name.locality);
    _setSubjectNameEntry(handle, "O", name.organization);
    _setSubjectNameEntry(handle, "OU", name.organizationalUnit);
    _setSubjectNameEntry(handle, "CN", name.commonName);  
  }
  
  public void setStartDate(Date startDate) {
    Calendar c = Calendar.getInstance();
    c.setTime(startDate);
    // The time zone is set after the instant, so the same moment is printed as UTC with a literal
    // Z suffix, the form getStartDate parses back.
    c.setTimeZone(TimeZone.getTimeZone("UTC"));
    _setStartDate(handle, (String) DateFormat.format("yyyyMMddkkmmss'Z'", c));  
  }

  public void setCa(boolean ca) {
    this.ca = ca;
  }

  public Date getStartDate() {
    Date date = null;
    // Null from native code or a parse failure both leave the result null; the ParseException is
    // swallowed.
    String d = _getStartDate(handle);
    if (d != null) {
      try {
        if (d.endsWith("Z")) {
          // Turns the Z suffix into a +0000 offset so the Z pattern letter can parse it.
          d = d.replace("Z", "+0000");
        }
        date = new SimpleDateFormat("yyyyMMddkkmmssZ", Locale.getDefault()).parse(d);
      }
      catch (ParseException e) {
      }
    }
    return date;
  }

  public void setEndDate(Date endDate) {
    Calendar c = Calendar.getInstance();
    c.setTime(endDate);
    // Same UTC conversion as setStartDate.
    c.setTimeZone(TimeZone.getTimeZone("UTC"));
    _setEndDate(handle, (String) DateFormat.format("yyyyMMddkkmmss'Z'", c));
  }

  public void setServerCert(boolean isServerCert) {
    this.serverCert = isServerCert;
  }
  
  /**
   * Returns the native PKCS#12 bytes built from this certificate, the key and the optional CA.
   */
  public byte[] toPkcs12(AsymmetricKey key, X509Certificate caCert, String password) {
    byte[] data = null;
    // Returns null unless both key and password are given. A null caCert passes zero as the CA
    // handle.
    if (key != null && password != null) {
      long caHandle = 0;
      if (caCert != null) {
        caHandle = caCert.handle;
      }
      data = _toPkcs12(handle, key.getHandle(), caHandle, password);
    }
    return data;
  }
  
  public Date getEndDate() {
    Date date = null;
    // Parsed the same way as the start date: a trailing Z becomes +0000, and failures give null.
    String d = _getEndDate(handle);
    if (d != null) {
      try {
        if (d.endsWith("Z")) {
          d = d.replace("Z", "+0000");
        }
        date = new SimpleDateFormat("yyyyMMddkkmmssZ", Locale.getDefault()).parse(d);
      }
      catch (ParseException e) {
      }
    }
    return date;
  }

  public SubjectInfo getSubjectName() {
    // Each missing entry becomes an empty string and every value is trimmed, so no field of the
    // result is null.
    SubjectInfo name = new SubjectInfo();
    name.country = _getSubjectNameEntry(handle, "C"); 
    if(name.country == null) {
      name.country = "";
    }
    name.country = name.country.trim();
    name.state = _getSubjectNameEntry(handle, "ST");
    if(name.state == null) {
      name.state = "";
    }
    name.state = name.state.trim();
    name.locality = _getSubjectNameEntry(handle, "L");
    if(name.locality == null) {
      name.locality = "";
    }
    name.locality = name.locality.trim();
    name.organization = _getSubjectNameEntry(handle, "O");
    if(name.organization == null) {
      name.organization = "";
    }
    name.organization = name.organization.trim();
    name.organizationalUnit = _getSubjectNameEntry(handle, "OU");
    if(name.organizationalUnit == null) {
      name.organizationalUnit = "";
    }
    name.organizationalUnit = name.organizationalUnit.trim();
    name.commonName = _getSubjectNameEntry(handle, "CN");
    if(name.commonName == null) {
      name.commonName = "";
    }
    name.commonName = name.commonName.trim();
    return name;
  }
  
  public void free() {
    // The zero check makes repeated calls, and the later finalize, do nothing.
    if (handle != 0) {
      _free(handle);
      handle = 0;
    }
  }
  
  public byte[] toPem() {
    return _toPem(handle);
  }
  
  @Override
  protected void finalize() throws Throwable {
    // Fallback release in case free was never called.
    if (handle != 0) {
      free();
    }
    super.finalize();
  }

  public byte[] toDer() {
    return _toDer(handle);
  }

  // Native text dump with leading indentation halved
  @Override
  public String toString() {
    String normalizedOutput = "";
    // Splits the native text into lines for re-indenting.
    String output[] = _toString(handle).split("\n");
    for(String line : output) {
      int spaces = 0;
      for(int i = 0; i < line.length(); ++i) {
        if(line.charAt(i) == ' ') {
          ++spaces;
        }
        else {
          break;
        }
      }
      if(spaces > 0) {
        // Integer division rounds down: 8 leading spaces become 4, and 3 become 1.
        spaces /= 2;
        // trim also drops trailing whitespace before the reduced indent is put back.
        line = line.trim();
        for(int i = 0; i< spaces; ++i) {
          line = " " + line;
        }
      }
      // Each line, the last included, ends with a newline.
      normalizedOutput += line + "\n";
    }
    return normalizedOutput;
  }
}
