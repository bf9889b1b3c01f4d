package it.valrevan.common.dialog;

/**
 * Callback receiving the package and class name of the chosen send target.
 */
public interface SendToResultListener {
    void onSendToTargetSelected(int fragmentId, int requestId, String packageName, String className, Object data);
}
