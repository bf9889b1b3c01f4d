package it.valrevan.common.dialog;

/**
 * Callback for a confirmed message, invoked only when the message carries an id other than -1.
 */
public interface MessageResultListener {
    void onMessageConfirmed(int fragmentId, int id, Object data);
}
