/*
 * A plain mutable holder of six name fields, set and read directly by certificate code with no
 * checks.
 */
package it.valrevan.easypki.cert;

/**
 * The distinguished name fields of a certificate subject or issuer. Empty strings stand for
 * fields that the name does not hold.
 */
public class SubjectInfo {
  public String country;
  public String state;
  public String locality;
  public String organization;
  public String organizationalUnit;
  public String commonName;
}
