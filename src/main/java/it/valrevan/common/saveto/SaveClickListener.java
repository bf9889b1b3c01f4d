package it.valrevan.common.saveto;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import it.valrevan.common.StringIds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Copies each shared URI into the current folder, then stores that folder as "last_path" and
 * closes the screen. A failed copy shows an error and keeps the screen open.
 */
class SaveClickListener implements View.OnClickListener {

    final SendToSdCardActivity activity;

    SaveClickListener(SendToSdCardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        boolean failed = false;
        // Save intent data
        if (activity.sharedUris != null) {
            // One 1024-byte buffer is reused for every URI.
            byte[] buffer = new byte[1024];
            for (Uri uri : (ArrayList<Uri>) activity.sharedUris) {
                try {
                    String name;
                    // With one URI the typed name is used. An empty name stops before anything is
                    // written and keeps the screen open.
                    if (activity.sharedUris.size() == 1) {
                        name = activity.saveAsView.getText().toString();
                        if (name.isEmpty()) {
                            activity.saveAsView.setError(activity.getString(StringIds.error_mandatory_field));
                            return;
                        }
                    }
                    else {
                        // Keep only the file name so the shared URI cannot point outside the chosen folder
                        name = new File(uri.getLastPathSegment()).getName();
                    }

                    // FileOutputStream truncates, so an existing file with the same name is
                    // replaced.
                    File f = new File(activity.currentDir, name);
                    try (InputStream is = activity.getContentResolver().openInputStream(uri);
                         FileOutputStream fos = new FileOutputStream(f)) {
                        int count;
                        while ((count = is.read(buffer)) != -1) {
                            fos.write(buffer, 0, count);
                        }
                    }
                }
                catch(Exception e) {
                    // A failed URI is logged and the loop goes on with the rest; the screen then
                    // stays open with an error.
                    Log.d("SendToSdCardActivity", e.toString());
                    failed = true;
                }
            }
        }
        if (failed) {
            Toast.makeText(activity, StringIds.error, Toast.LENGTH_SHORT).show();
            return;
        }

        // Save current path
        SharedPreferences settings = activity.getPreferences(Context.MODE_PRIVATE);
        // onCreate reads this on the next fresh start.
        settings.edit().putString("last_path", activity.currentDir.getAbsolutePath()).commit();
        activity.finish();
    }

}
