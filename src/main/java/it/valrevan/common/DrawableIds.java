/*
 * Integer constants naming drawables; ShareTargetAdapter passes ic_sdcard to Resources.getDrawable
 * for the icon of its first row.
 */
package it.valrevan.common;

public final class DrawableIds {
    public static final int ic_action_confirm = 0x7f02001c;
    public static final int ic_action_new_folder = 0x7f02001e;
    public static final int ic_file = 0x7f020023;
    public static final int ic_folder = 0x7f020024;
    public static final int ic_sdcard = 0x7f02002b;
}
