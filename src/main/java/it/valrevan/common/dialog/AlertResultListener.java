/*
 * Callback an activity implements to receive AlertFragment results, with confirmed true for OK.
 */
package it.valrevan.common.dialog;

public interface AlertResultListener {
    void onConfirmed(int fragmentId, int id, boolean confirmed, Object data);
}
