/*
 * Key failure whose message is the native error text taken by PkiException.
 */
package it.valrevan.easypki.cert;

public class AsymmetricKeyException extends PkiException {
  public AsymmetricKeyException() {
    super();
  }
}
