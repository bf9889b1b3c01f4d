/*
 * Caches a row's name TextView so recycled rows skip findViewById.
 */
package it.valrevan.common.filepicker;

import android.widget.TextView;

class FileItemHolder {
    TextView nameView;
}
