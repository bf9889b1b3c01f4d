package it.valrevan.common.dialog;

/**
 * Callback receiving confirmed input, already trimmed of leading and trailing whitespace.
 */
public interface InputResultListener {
    void onInputConfirmed(int fragmentId, int id, String value, Object data);
}
