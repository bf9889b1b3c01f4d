/*
 * Handles taps on the send-to screen's list. A readable, executable directory becomes currentDir,
 * with ".." resolved to the current folder's parent, and the list, path label and scroll position
 * are refreshed. No history is kept, so Back leaves the screen rather than going up. A tapped file
 * only copies its name into the save-as field, which SaveClickListener uses when exactly one item
 * is shared.
 */
package it.valrevan.common.saveto;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import it.valrevan.common.StringIds;

import java.io.File;

class SaveToItemListener implements AdapterView.OnItemClickListener {

    final SendToSdCardActivity activity;

    SaveToItemListener(SendToSdCardActivity activity) {
        this.activity = activity;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        File file = activity.folderAdapter.getFileAt(position);
        if (file.isDirectory()) {
            if (file.canExecute() && file.canRead()) {
                if ("..".equals(file.getName())) {
                    activity.currentDir = new File(activity.currentDir.getParent());
                }
                else {
                    activity.currentDir = file;
                }

                activity.folderAdapter.setDirectory(activity.currentDir);
                activity.currentPathView.setText(activity.currentDir.getPath());
                activity.fileList.setSelectionAfterHeaderView();
            } else {
                Toast.makeText(activity, StringIds.error_access_denied, Toast.LENGTH_SHORT).show();
            }
        } else {
            activity.saveAsView.setText(file.getName());
        }
    }

}
