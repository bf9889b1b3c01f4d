/*
 * Shows a one-button message meant to be closed only through OK. BACK is consumed by
 * BackKeyListener, cancelling and touches outside are switched off, and MessageOkListener decides
 * whether the activity is told.
 */
package it.valrevan.common.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import it.valrevan.common.StringIds;

public class MessageDialogFragment extends DialogFragment {

    public static MessageDialogFragment newInstance(int fragmentId, String title, String message) {

        final MessageDialogFragment dialog = new MessageDialogFragment();
        final Bundle bundle = new Bundle();

        bundle.putInt("fragment_id", fragmentId);
        // An id of -1 tells MessageOkListener not to call back, so messages made by this factory
        // never reach MessageResultListener.
        bundle.putInt("id", -1);
        bundle.putString("title", title);
        bundle.putString("message", message);
        dialog.setArguments(bundle);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        dialogBuilder.setTitle(getArguments().getString("title"));
        dialogBuilder.setMessage(getArguments().getString("message"));

        // Ignore the BACK key
        dialogBuilder.setOnKeyListener(new BackKeyListener(this));

        // The only button; the dialog has no negative choice.
        dialogBuilder.setPositiveButton(StringIds.ok, new MessageOkListener(this));

        final Dialog dialog = dialogBuilder.create();

        // Turns off cancelling on the dialog itself, in addition to the BACK key listener set
        // above.
        dialog.setCancelable(false);

        // Also disable touch outside the dialog
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }
}
