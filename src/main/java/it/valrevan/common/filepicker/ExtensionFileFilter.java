/*
 * Lets directories through, plus files ending in one of the adapter's extensions, read on each
 * call; null or empty extensions accept everything.
 */
package it.valrevan.common.filepicker;

import java.io.File;
import java.io.FileFilter;

class ExtensionFileFilter implements FileFilter {

    final FileListAdapter adapter;

    ExtensionFileFilter(FileListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean accept(File file) {
        if (adapter.extensions == null || adapter.extensions.length == 0 || file.isDirectory())
            return true;
        // Case-sensitive: ".txt" rejects "A.TXT".
        for (String ext : adapter.extensions)
            if (file.getName().endsWith(ext))
                return true;
        return false;
    }

}
