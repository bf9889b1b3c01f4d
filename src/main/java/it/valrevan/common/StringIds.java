/*
 * Integer string ids that are either resolved through getString or passed straight to the
 * AlertDialog.Builder button setters. ok and cancel label the positive and negative buttons of the
 * dialogs in this package, error_mandatory_field is the error set on an empty mandatory input, and
 * save_to_sd_card labels the first send-to row.
 */
package it.valrevan.common;

public final class StringIds {

    public static final int cancel = 0x7f060024;
    public static final int confirm = 0x7f060029;
    public static final int confirm_file_overwrite = 0x7f06002a;
    public static final int error = 0x7f060027;
    public static final int error_access_denied = 0x7f06002d;
    public static final int error_cant_create_folder = 0x7f06002f;
    public static final int error_mandatory_field = 0x7f06002e;
    public static final int error_readonly_directory = 0x7f06002b;
    public static final int error_readonly_file = 0x7f06002c;
    public static final int file_name = 0x7f060025;
    public static final int folder_name = 0x7f060031;
    public static final int new_folder = 0x7f060030;
    public static final int ok = 0x7f060023;
    public static final int save = 0x7f060026;
    public static final int save_as = 0x7f060033;
    public static final int save_to_sd_card = 0x7f060032;
    public static final int warning = 0x7f060028;
}
