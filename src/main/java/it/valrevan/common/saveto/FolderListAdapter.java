/*
 * Backs the send-to screen's list with every entry of one directory, files included and
 * unfiltered, sorted by FolderSortComparator. setDirectory reloads the entries and notifies the
 * list. Outside "/" a synthetic ".." entry takes position 0, shifting the others by one. getFileAt
 * and getView share that mapping, and SaveToItemListener calls getFileAt to act on taps.
 */
package it.valrevan.common.saveto;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.valrevan.common.DrawableIds;
import it.valrevan.common.LayoutIds;
import it.valrevan.common.ViewIds;

import java.io.File;
import java.util.Arrays;

public class FolderListAdapter extends BaseAdapter {

    Context context;
    File currentDir;
    File[] files;
    boolean atRoot;

    public FolderListAdapter(Context context, File directory) {
        this.context = context;
        setDirectory(directory);
    }

    public File getFileAt(int position) {
        // Outside the root, position 0 is the parent directory entry
        File file;
        // Example: outside the root with two entries, position 0 is ".." and position 2 is
        // files[1].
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

        files = currentDir.listFiles();
        // listFiles gives null for an unreadable path or a non-directory; an empty array keeps
        // getCount and indexing valid.
        if (files == null)
            files = new File[]{};

        Arrays.sort(files, new FolderSortComparator(this));
        // Only the exact absolute path "/" counts as root and drops the ".." row.
        atRoot = "/".equals(currentDir.getAbsolutePath());
        notifyDataSetInvalidated();
    }

    @Override
    public int getCount() {
        // Example: five entries give six rows outside the root and five at it.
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
        FolderItemHolder holder = null;
        if (view == null) {
            // Rows are inflated through the context passed in, so no activity is required.
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(LayoutIds.send_to_sdcard_item, null);
            holder = new FolderItemHolder();
            holder.nameView = (TextView) view.findViewById(ViewIds.text);
            view.setTag(holder);
        }
        else {
            holder = (FolderItemHolder) view.getTag();
        }

        File file;
        if (!atRoot)
            file = (position == 0) ? new File("..") : files[position - 1];
        else
            file = files[position];

        Drawable icon;
        if (file.isDirectory()) {
            icon = context.getResources().getDrawable(DrawableIds.ic_folder);
        } else {
            icon = context.getResources().getDrawable(DrawableIds.ic_file);
        }

        // Bounds must be set before setCompoundDrawables, which uses them as given.
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        holder.nameView.setCompoundDrawables(icon, null, null, null);
        holder.nameView.setCompoundDrawablePadding(4);
        holder.nameView.setText(file.getName());

        return view;
    }

}
