/*
 * Callback that AsymmetricKey.generate hands to native RSA generation.
 */
package it.valrevan.easypki.cert;

public interface KeyGenerationListener {
  boolean onKeyGenerationProgress(int keyLength, int current);
}
