/*
 * Handles OK for InputDialogFragment: it checks the mandatory rule, then sends the trimmed text,
 * the ids and the data to the activity and closes the dialog.
 */
package it.valrevan.common.dialog;

import android.view.View;

class InputOkListener implements View.OnClickListener {

    final InputDialogFragment owner;

    InputOkListener(InputDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {

        // Validate input
        if (owner.getArguments().getBoolean("mandatory") && owner.inputView.getText().toString().trim().isEmpty()) {
            // A mandatory field holding only whitespace, such as three spaces that trim to empty,
            // gets an error and the dialog stays open.
            owner.inputView.setError(owner.getString(it.valrevan.common.StringIds.error_mandatory_field));
        } else {
            final int fragmentId = owner.getArguments().getInt("fragment_id");
            final int id = owner.getArguments().getInt("id");
            final Object data = owner.getArguments().getBoolean("data_parcelable") ? owner.getArguments().getParcelable("data") : owner.getArguments().getSerializable("data");
            ((InputResultListener) owner.getActivity()).onInputConfirmed(fragmentId, id, owner.inputView.getText()
                    .toString().trim(), data);
            // Dismissal is done here because onStart replaced the button's default dismissing
            // handler.
            owner.dismiss();
        }
    }
}
