/*
 * Negative-button listener for AlertFragment that reports confirmed false with the ids and data
 * captured when the dialog was built.
 */
package it.valrevan.common.dialog;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {

    /**
     * The owner's current activity is cast to AlertResultListener on each click, so a host that
     * does not implement it throws ClassCastException.
     */
    final AlertFragment owner;
    private final int fragmentId;
    private final int id;
    private final Object data;

    CancelClickListener(AlertFragment owner, int fragmentId, int id, Object data) {
        this.owner = owner;
        this.fragmentId = fragmentId;
        this.id = id;
        this.data = data;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((AlertResultListener) owner.getActivity()).onConfirmed(fragmentId, id, false, data);
    }
}
