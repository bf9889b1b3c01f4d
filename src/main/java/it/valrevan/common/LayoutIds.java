/*
 * Integer layout ids handed to LayoutInflater.inflate: InputDialogFragment inflates input_dialog,
 * SendToDialogFragment inflates send_to_dialog, and ShareTargetAdapter inflates send_to_list_item
 * for each row.
 */
package it.valrevan.common;

public final class LayoutIds {
    
    public static final int file_picker = 0x7f030007;
    public static final int file_picker_item = 0x7f030008;

    public static final int input_dialog = 0x7f03000a;
    public static final int send_to_dialog = 0x7f03000c;
    public static final int send_to_list_item = 0x7f03000d;
    public static final int send_to_sdcard = 0x7f03000e;
    public static final int send_to_sdcard_item = 0x7f03000f;
}
