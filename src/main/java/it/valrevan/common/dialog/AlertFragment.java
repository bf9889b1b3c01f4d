/*
 * Shows a two-button confirmation dialog whose arguments carry a fragment id, a request id, a
 * title, a message and optional data. The factories pack these into the argument bundle.
 * onCreateDialog reads them back and gives each button a listener holding the same ids and data.
 * The host activity, which must implement AlertResultListener, then learns which request was
 * answered and whether OK or Cancel was pressed.
 */
package it.valrevan.common.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import java.io.Serializable;

import it.valrevan.common.StringIds;

public class AlertFragment extends DialogFragment {

    /**
     * Stores no data, so both listeners receive null as data.
     */
    public static AlertFragment newInstance(int fragmentId, int id, String title, String message) {

        AlertFragment fragment = new AlertFragment();
        final Bundle bundle = new Bundle();

        bundle.putInt("fragment_id", fragmentId);
        bundle.putInt("id", id);
        bundle.putString("title", title);
        bundle.putString("message", message);
        fragment.setArguments(bundle);

        return fragment;
    }

    public static AlertFragment newInstance(int fragmentId, int id, String title, String message, Serializable data) {

        AlertFragment fragment = new AlertFragment();
        final Bundle bundle = new Bundle();

        bundle.putInt("fragment_id", fragmentId);
        bundle.putInt("id", id);
        bundle.putString("title", title);
        bundle.putString("message", message);
        // The payload is read back in onCreateDialog and handed to both button listeners.
        bundle.putSerializable("data", data);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        dialogBuilder.setTitle(getArguments().getString("title"));
        dialogBuilder.setMessage(getArguments().getString("message"));

        final int fragmentId = getArguments().getInt("fragment_id");
        final int id = getArguments().getInt("id");
        final Object data;
        // A true data_parcelable flag reads data as a Parcelable, otherwise as a Serializable;
        // getBoolean yields false when the key is absent.
        if (getArguments().getBoolean("data_parcelable")) {
            data = getArguments().getParcelable("data");
        } else {
            data = getArguments().getSerializable("data");
        }

        // Both listeners capture the same ids and data and differ only in the confirmed flag they
        // report.
        dialogBuilder.setPositiveButton(StringIds.ok, new ConfirmClickListener(this, fragmentId, id, data));
        dialogBuilder.setNegativeButton(StringIds.cancel, new CancelClickListener(this, fragmentId, id, data));

        return dialogBuilder.create();
    }
}
