/*
 * Integer view ids looked up with findViewById inside inflated layouts. label and input find the
 * caption and field of the input dialog, list finds the send-to ListView, and text finds each
 * send-to row's label. The results are cast and used without null checks, so each id must exist in
 * its layout.
 */
package it.valrevan.common;

public final class ViewIds {
    public static final int buttons = 0x7f0c001a;
    public static final int cancel = 0x7f0c001b;
    public static final int confirm = 0x7f0c0041;
    public static final int current_path = 0x7f0c0030;
    public static final int current_path_grp = 0x7f0c003b;
    public static final int file_list = 0x7f0c0019;
    public static final int file_name = 0x7f0c0032;
    public static final int input = 0x7f0c0035;
    public static final int label = 0x7f0c0034;
    public static final int list = 0x7f0c003a;
    public static final int new_folder = 0x7f0c0040;
    public static final int save = 0x7f0c001c;
    public static final int save_as = 0x7f0c003d;
    public static final int save_as_grp = 0x7f0c003c;
    public static final int save_mode_grp = 0x7f0c0031;
    public static final int text = 0x7f0c001e;
}
