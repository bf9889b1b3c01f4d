/*
 * Constant bytes, taken with the platform's default charset from a fixed string and shared with
 * the backup code.
 */
package it.valrevan.easypki;

/**
 * Holds the key bytes that PkiDatabase digests into the AES key of its backups.
 */
public final class ExportDirectory {
	public static final byte[] BACKUP_KEY = "it.valrevan.easypki.backup".getBytes();
}
