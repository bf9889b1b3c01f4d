/*
 * Turns a tapped send-to row into a target package and activity class. It passes them, with the
 * ids and data, to the host activity, which must implement SendToResultListener, and then closes
 * the dialog.
 */
package it.valrevan.common.dialog;

import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.AdapterView;

import it.valrevan.common.saveto.SendToSdCardActivity;

class SendToItemClickListener implements AdapterView.OnItemClickListener {

    final SendToDialogFragment owner;

    SendToItemClickListener(SendToDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {

        final String packageName;
        final String className;

        // Row 0 is the SD card entry, so the target is this app's own SendToSdCardActivity.
        if (position == 0) {
            packageName = owner.getActivity().getPackageName();
            className = SendToSdCardActivity.class.getName();
        } else {
            // Any other row comes from the adapter, which maps a row to share target index
            // position minus one, so row 2 gives the second target.
            final ResolveInfo app = (ResolveInfo) owner.listView.getAdapter().getItem(position);
            packageName = app.activityInfo.applicationInfo.packageName;
            className = app.activityInfo.name;
        }

        final int fragmentId = owner.getArguments().getInt("fragment");
        final int requestId = owner.getArguments().getInt("id");
        final Object data = owner.getArguments().getBoolean("data_parcelable") ? owner.getArguments().getParcelable("data") : owner.getArguments().getSerializable("data");
        ((SendToResultListener) owner.getActivity()).onSendToTargetSelected(fragmentId, requestId, packageName, className, data);
        // The list dialog has no buttons, so it is dismissed explicitly after reporting.
        owner.dismiss();
    }
}
