/*
 * Caches the label view of a send-to row so recycled rows skip findViewById.
 */
package it.valrevan.common.dialog;

import android.widget.TextView;

class ViewHolder {
    public TextView labelView;
}
