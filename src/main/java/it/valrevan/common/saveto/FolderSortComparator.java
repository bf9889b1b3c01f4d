/*
 * Orders directories before files and, within each group, by File.compareTo on the pathnames; for
 * example folder "z" sorts before file "a.txt", and "a.txt" before "b.txt".
 */
package it.valrevan.common.saveto;

import java.io.File;
import java.util.Comparator;

class FolderSortComparator implements Comparator {

    final FolderListAdapter adapter;

    FolderSortComparator(FolderListAdapter adapter) {
        this.adapter = adapter;
    }

    public int compareFiles(File f1, File f2) {
        if (f1.isDirectory() && !f2.isDirectory()) {
            return -1;
        }
        else if ((f1.isDirectory() && f2.isDirectory()) || (!f1.isDirectory() && !f2.isDirectory())) {
            // Same kind: pathname order.
            return f1.compareTo(f2);
        }
        else {
            return 1;
        }
    }

    @Override
    public int compare(Object obj1, Object obj2) {
        return compareFiles((File)obj1, (File)obj2);
    }

}
