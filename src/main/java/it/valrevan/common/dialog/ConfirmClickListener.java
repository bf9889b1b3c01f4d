/*
 * Positive-button listener for AlertFragment that reports confirmed true with the ids and data
 * captured when the dialog was built.
 */
package it.valrevan.common.dialog;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener {

    final AlertFragment owner;
    private final int fragmentId;
    private final int id;
    private final Object data;

    ConfirmClickListener(AlertFragment owner, int fragmentId, int id, Object data) {
        this.owner = owner;
        this.fragmentId = fragmentId;
        this.id = id;
        this.data = data;
    }

    /**
     * The owner's activity is cast to AlertResultListener at click time; a host that does not
     * implement it throws ClassCastException.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((AlertResultListener) owner.getActivity()).onConfirmed(fragmentId, id, true, data);
    }
}
