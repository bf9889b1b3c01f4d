/*
 * Positive-button listener for MessageDialogFragment; AlertDialog closes the dialog after the
 * click either way.
 */
package it.valrevan.common.dialog;

import android.content.DialogInterface;

class MessageOkListener implements DialogInterface.OnClickListener {

    final MessageDialogFragment owner;

    MessageOkListener(MessageDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final int fragmentId = owner.getArguments().getInt("fragment_id");
        final int id = owner.getArguments().getInt("id");
        // Only an id other than -1 triggers onMessageConfirmed; with id 5, the activity, which
        // must implement MessageResultListener, receives 5 and the data.
        if (id != -1) {
            final Object data = owner.getArguments().getBoolean("data_parcelable") ? owner.getArguments().getParcelable("data") : owner.getArguments().getSerializable("data");
            ((MessageResultListener) owner.getActivity()).onMessageConfirmed(fragmentId, id, data);
        }
    }
}
