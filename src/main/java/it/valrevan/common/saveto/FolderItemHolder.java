/*
 * Caches a row's name TextView so recycled rows skip findViewById.
 */
package it.valrevan.common.saveto;

import android.widget.TextView;

class FolderItemHolder {
    TextView nameView;
}
