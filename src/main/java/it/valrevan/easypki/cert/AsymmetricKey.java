/*
 * Wraps a native key object referenced by a long handle, where zero means no object. Instances
 * come only from generate or fromPem, which throw when the native call returns zero. The other
 * methods pass the handle to native code. free releases the object once and resets the handle to
 * zero, so a later free or finalize does nothing.
 */
package it.valrevan.easypki.cert;

public class AsymmetricKey {
  
  private long handle = 0;
  
  static {
    System.loadLibrary("easypki");
  }
  
  private AsymmetricKey() {
  }
  
  private static native void _free(long handle);
  
  private static native long _fromPem(byte[] bytes, String password);
  
  private static native long _generateRSA(int bits, KeyGenerationListener listener);
  
  private static native int _getBits(long handle);
  
  private static native byte[] _toDer(long handle);
  
  private static native byte[] _toPem(long handle, String password);
  
  public static AsymmetricKey generate(int bits, KeyGenerationListener listener) throws AsymmetricKeyException {
    AsymmetricKey k = new AsymmetricKey();
    // The listener is handed straight to native RSA generation.
    k.handle = _generateRSA(bits, listener);
    if (k.handle == 0) {
      throw new AsymmetricKeyException();
    }
    return k;
  }
  
  public static AsymmetricKey fromPem(byte[] bytes, String password) throws AsymmetricKeyException {
    AsymmetricKey k = new AsymmetricKey();
    k.handle = _fromPem(bytes, password);
    if (k.handle == 0) {
      throw new AsymmetricKeyException();
    }
    return k;
  }
  
  public int getBits() {
    return _getBits(handle);
  }
  
  public byte[] toPem(String password) {
    return _toPem(handle, password);
  }
  
  /**
   * Package-private so X509Certificate can pass this key to native code for public key setting,
   * signing and PKCS#12 export.
   */
  long getHandle() {
    return handle;
  }
  
  public void free() {
    if (handle != 0) {
      _free(handle);
      handle = 0;
    }
  }
  
  public byte[] toDer() {
    return _toDer(handle);
  }
  
  @Override
  protected void finalize() throws Throwable {
    if (handle != 0) {
      free();
    }
    super.finalize();
  }
}
