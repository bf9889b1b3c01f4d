/*
 * Certificate failure whose message is the native error text taken by PkiException.
 */
package it.valrevan.easypki.cert;

public class X509CertificateException extends PkiException {
  
  public X509CertificateException() {
    super();
  }
}
