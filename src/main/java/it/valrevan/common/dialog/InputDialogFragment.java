/*
 * Asks the user for one line of text and returns it to the host activity, which must implement
 * InputResultListener. The factories store ids, title, label, an empty start value and the
 * mandatory flag; the longer form adds a password flag and data. onCreateDialog inflates the label
 * and field and registers both buttons without handlers. onStart then attaches InputOkListener to
 * the positive button, so validation runs before the dialog closes.
 */
package it.valrevan.common.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.Serializable;

import it.valrevan.common.LayoutIds;
import it.valrevan.common.StringIds;
import it.valrevan.common.ViewIds;

public class InputDialogFragment extends DialogFragment {

    private TextView labelView;
    /**
     * Package-private so InputOkListener can read the field and set its error; it is assigned in
     * onCreateDialog and is null before then.
     */
    EditText inputView;

    public static InputDialogFragment newInstance(int fragmentId, int id, String title, String label,
            boolean mandatory) {

        final InputDialogFragment dialog = new InputDialogFragment();
        final Bundle bundle = new Bundle();

        bundle.putInt("fragment_id", fragmentId);
        bundle.putInt("id", id);
        bundle.putString("title", title);
        bundle.putString("label", label);
        // Each instance starts with an empty field, because value is always stored as the empty
        // string.
        bundle.putString("value", "");
        bundle.putBoolean("mandatory", mandatory);
        dialog.setArguments(bundle);

        return dialog;
    }

    public static InputDialogFragment newInstance(int fragmentId, int id, String title, String label,
            boolean mandatory, boolean password, Serializable data) {

        final InputDialogFragment dialog = new InputDialogFragment();
        final Bundle bundle = new Bundle();

        bundle.putInt("fragment_id", fragmentId);
        bundle.putInt("id", id);
        bundle.putString("title", title);
        bundle.putString("label", label);
        bundle.putString("value", "");
        bundle.putBoolean("mandatory", mandatory);
        // When true, the field is switched to masked password input in onCreateDialog.
        bundle.putBoolean("password", password);
        bundle.putSerializable("data", data);
        dialog.setArguments(bundle);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        // Inflating with a null root suits dialog content, because the AlertDialog supplies the
        // parent once setView is called.
        final View dialogView = getActivity().getLayoutInflater().inflate(LayoutIds.input_dialog, null);
        labelView = (TextView) dialogView.findViewById(ViewIds.label);
        inputView = (EditText) dialogView.findViewById(ViewIds.input);

        dialogBuilder.setTitle(getArguments().getString("title"));
        dialogBuilder.setView(dialogView);

        labelView.setText(getArguments().getString("label"));
        inputView.setText(getArguments().getString("value"));
        // The short factory stores no password flag, so getBoolean returns false and the layout's
        // own input type stays.
        if (getArguments().getBoolean("password")) {
            inputView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            inputView.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }

        // Instead of setting click listeners here, we will override the
        // Dialog's default click behavior in onStart()

        dialogBuilder.setPositiveButton(StringIds.ok, null);
        // A null listener still lets Cancel close the dialog, with no callback to the activity.
        dialogBuilder.setNegativeButton(StringIds.cancel, null);

        // Focus starts in the text field so the user can type at once.
        inputView.requestFocus();

        return dialogBuilder.create();
    }

    @Override
    public void onStart() {

        super.onStart();

        // Override the Dialog's default click behavior here
        final AlertDialog dialog = (AlertDialog) getDialog();
        // The button exists only after the dialog is shown, which has happened by onStart;
        // replacing its click listener stops AlertDialog from dismissing on OK, so InputOkListener
        // decides when to close.
        final Button button = dialog.getButton(Dialog.BUTTON_POSITIVE);
        button.setOnClickListener(new InputOkListener(this));
    }
}
