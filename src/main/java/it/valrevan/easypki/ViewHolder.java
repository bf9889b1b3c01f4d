/*
 * Caches one grid item's icon and label views, stored as its tag.
 */
package it.valrevan.easypki;

import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder {
	public ImageView icon;
	public TextView label;
}
