/*
 * Handles taps in the picker's list by editing the activity's fields directly. A directory that is
 * both readable and executable becomes the current folder, with the previous one pushed onto
 * dirHistory when history is on; ".." moves to the current folder's parent. A tapped file fills
 * the name field in save mode, is returned in open mode and is ignored when picking folders.
 */
package it.valrevan.common.filepicker;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import it.valrevan.common.StringIds;

import java.io.File;

class FilePickerItemListener implements AdapterView.OnItemClickListener {

    final FilePickerActivity activity;

    FilePickerItemListener(FilePickerActivity activity) {
        this.activity = activity;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        File file = activity.adapter.getFileAt(position);
        if (file.isDirectory()) {
            if (file.canExecute() && file.canRead()) {
                if (activity.backstackEnabled)
                    activity.dirHistory.push(activity.currentDir);
                // ".." is resolved from currentDir, not from the relative File that getFileAt
                // made.
                if ("..".equals(file.getName()))
                    activity.currentDir = new File(activity.currentDir.getParent());
                else
                    activity.currentDir = file;
                activity.adapter.setDirectory(activity.currentDir);
                activity.currentPathView.setText(activity.currentDir.getAbsolutePath());
                activity.fileList.setSelectionAfterHeaderView();
            } else {
                Toast.makeText(activity, StringIds.error_access_denied, Toast.LENGTH_SHORT).show();
            }
        } else {
            if (activity.saveMode) {
                activity.fileNameInput.setText(file.getName());
            }
            else if (!activity.pickFolder) {
                activity.returnResult(file.getAbsolutePath());
            }
        }
    }

}
