/*
 * Backs the picker's list with the entries of one directory, filtered by ExtensionFileFilter and
 * sorted by FileSortComparator. setDirectory reloads the entries and notifies the list. Outside
 * "/" a synthetic ".." entry sits at position 0, so every other position is shifted by one before
 * indexing files. getView and getFileAt apply the same mapping, and FilePickerItemListener calls
 * getFileAt to act on taps.
 */
package it.valrevan.common.filepicker;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.valrevan.common.DrawableIds;
import it.valrevan.common.LayoutIds;
import it.valrevan.common.ViewIds;

import java.io.File;
import java.util.Arrays;

public class FileListAdapter extends BaseAdapter {

    FilePickerActivity activity;
    File currentDir;
    File[] files;
    /**
     * Read by ExtensionFileFilter during each listing; null or empty means no filtering.
     */
    String[] extensions;
    boolean atRoot;

    public FileListAdapter(FilePickerActivity activity, File directory, String[] extensions) {
        this.activity = activity;
        this.extensions = extensions;
        setDirectory(directory);
    }

    public File getFileAt(int position) {
        // Outside the root, position 0 is the parent directory entry
        File file;
        // Example: not at root with three files, position 0 is ".." and position 2 is files[1].
        if (!atRoot)
            file = position == 0 ? new File("..") : files[position - 1];
        else
            file = files[position];

        return file;
    }

    public void setDirectory(File directory) {
        currentDir = directory;

        if (currentDir == null)
            currentDir = new File("/");

        files = currentDir.listFiles(new ExtensionFileFilter(this));
        // listFiles yields null when the directory cannot be read or is not a directory; an empty
        // array keeps getCount and indexing valid.
        if (files == null)
            files = new File[]{};

        Arrays.sort(files, new FileSortComparator(this));
        // Only the exact absolute path "/" counts as root and hides the ".." entry.
        atRoot = "/".equals(currentDir.getAbsolutePath());
        notifyDataSetInvalidated();
    }

    @Override
    public int getCount() {
        // One extra row for ".." outside the root.
        return atRoot ? files.length : files.length + 1;
    }

    @Override
    public Object getItem(int position) {
        return getFileAt(position);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        FileItemHolder holder = null;
        if (view == null) {
            view = activity.getLayoutInflater().inflate(LayoutIds.file_picker_item, null);
            holder = new FileItemHolder();
            holder.nameView = (TextView) view.findViewById(ViewIds.text);
            view.setTag(holder);
        }
        else {
            holder = (FileItemHolder) view.getTag();
        }

        File file;
        if (!atRoot)
            file = (position == 0) ? new File("..") : files[position - 1];
        else
            file = files[position];

        Drawable icon;
        if (file.isDirectory()) {
            icon = activity.getResources().getDrawable(DrawableIds.ic_folder);
        } else {
            icon = activity.getResources().getDrawable(DrawableIds.ic_file);
        }

        // setCompoundDrawables draws nothing without bounds, so the intrinsic size is set first.
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        holder.nameView.setCompoundDrawables(icon, null, null, null);
        holder.nameView.setCompoundDrawablePadding(5);
        holder.nameView.setText(file.getName());

        return view;
    }

}
