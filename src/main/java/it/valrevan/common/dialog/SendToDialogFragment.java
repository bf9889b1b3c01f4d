/*
 * Lists where content of a given MIME type can be sent: saving to the SD card is the first row,
 * and matching share activities follow it. ShareTargetAdapter builds the rows.
 * SendToItemClickListener resolves the tapped row to a package and class name and reports it to
 * the host activity.
 */
package it.valrevan.common.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import it.valrevan.common.LayoutIds;
import it.valrevan.common.ViewIds;

public class SendToDialogFragment extends DialogFragment {

    /**
     * Package-private so SendToItemClickListener can fetch the chosen ResolveInfo from its
     * adapter.
     */
    ListView listView;

    public static SendToDialogFragment newInstance(int fragmentId, int id, String title, String mimeType) {

        final SendToDialogFragment dialog = new SendToDialogFragment();
        final Bundle bundle = new Bundle();

        // The fragment id is stored under fragment, not fragment_id, and SendToItemClickListener
        // reads the same key.
        bundle.putInt("fragment", fragmentId);
        bundle.putInt("id", id);
        bundle.putString("title", title);
        bundle.putString("mime_type", mimeType);
        dialog.setArguments(bundle);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());

        final View dialogView = getActivity().getLayoutInflater().inflate(LayoutIds.send_to_dialog, null);
        listView = (ListView) dialogView.findViewById(ViewIds.list);
        // The adapter queries matching activities once, when the dialog is built.
        listView.setAdapter(new ShareTargetAdapter(getActivity(), getArguments().getString("mime_type")));
        listView.setOnItemClickListener(new SendToItemClickListener(this));

        dialogBuilder.setView(dialogView);
        dialogBuilder.setTitle(getArguments().getString("title"));

        return dialogBuilder.create();
    }
}
