/*
 * Base exception whose message is read from the native library at construction.
 */
package it.valrevan.easypki.cert;

public class PkiException extends Exception {
  
  public PkiException() {
    super(_getErrorString());
  }
  
  private static native String _getErrorString();
}
