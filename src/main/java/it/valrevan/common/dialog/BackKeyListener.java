/*
 * Key listener that consumes the BACK key so MessageDialogFragment cannot be left with it.
 */
package it.valrevan.common.dialog;

import android.content.DialogInterface;
import android.view.KeyEvent;

class BackKeyListener implements DialogInterface.OnKeyListener {

    final MessageDialogFragment owner;

    BackKeyListener(MessageDialogFragment owner) {
        this.owner = owner;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Returning true marks BACK as handled for both its down and up events; every other key
        // passes on.
        return (keyCode == KeyEvent.KEYCODE_BACK);
    }
}
