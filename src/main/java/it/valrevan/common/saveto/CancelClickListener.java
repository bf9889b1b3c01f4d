/*
 * Closes the send-to screen on Cancel, leaving the shared content uncopied and last_path
 * unchanged.
 */
package it.valrevan.common.saveto;

import android.view.View;

class CancelClickListener implements View.OnClickListener {

    final SendToSdCardActivity activity;

    CancelClickListener(SendToSdCardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }

}
