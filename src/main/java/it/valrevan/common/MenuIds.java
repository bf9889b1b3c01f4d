/*
 * Holds two integer menu ids as public static constants.
 */
package it.valrevan.common;

public final class MenuIds {
    public static final int file_picker = 0x7f0b0001;
    public static final int save_to = 0x7f0b0005;
}
