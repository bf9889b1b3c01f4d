/*
 * Receives content shared from another app and lets the user pick the folder to save it in.
 * onCreate gathers the shared URIs, chooses a start folder and builds a FolderListAdapter.
 * SaveToItemListener and onInputConfirmed move currentDir, and SaveClickListener copies the URIs
 * into it. The listeners read and write the package-visible fields directly, so currentDir,
 * folderAdapter and currentPathView must stay in step. last_path lives in this activity's own
 * preferences, which getPreferences keeps apart from FilePickerActivity's.
 */
package it.valrevan.common.saveto;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import it.valrevan.common.LayoutIds;
import it.valrevan.common.MenuIds;
import it.valrevan.common.StringIds;
import it.valrevan.common.ViewIds;
import it.valrevan.common.dialog.InputDialogFragment;
import it.valrevan.common.dialog.InputResultListener;

import java.io.File;
import java.util.ArrayList;

public class SendToSdCardActivity extends Activity implements InputResultListener {

    File currentDir;
    FolderListAdapter folderAdapter;
    TextView currentPathView;
    private View saveAsGroup;
    TextView saveAsView;
    ListView fileList;
    private Button saveButton;
    private Button cancelButton;
    /**
     * Raw list of shared Uri values; null when nothing was shared.
     */
    ArrayList sharedUris;

    private AdapterView.OnItemClickListener itemClickListener = new SaveToItemListener(this);

    @Override
    public void onInputConfirmed(int fragmentId, int id, String text, Object data) {
        // A blank name is ignored; a failed mkdir is also silent and leaves the folder unchanged.
        if (!text.isEmpty()) {
            File newFolder = new File(currentDir, text);
            if (newFolder.mkdir()) {
                currentDir = newFolder;
                currentPathView.setText(currentDir.getPath());
                folderAdapter.setDirectory(currentDir);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.send_to_sdcard);

        // Find GUI items
        currentPathView = (TextView) findViewById(ViewIds.current_path);
        saveAsGroup = findViewById(ViewIds.save_as_grp);
        saveAsView = (TextView) findViewById(ViewIds.save_as);
        fileList = (ListView) findViewById(ViewIds.file_list);
        saveButton = (Button) findViewById(ViewIds.save);
        cancelButton = (Button) findViewById(ViewIds.cancel);

        // Save copies the shared URIs into currentDir; Cancel just finishes.
        saveButton.setOnClickListener(new SaveClickListener(this));
        cancelButton.setOnClickListener(new CancelClickListener(this));

        setTitle(StringIds.save_to_sd_card);

        Intent receivedIntent = getIntent();
        // ACTION_SEND carries one URI under EXTRA_STREAM; any other action is read as a list,
        // which may be null.
        if (Intent.ACTION_SEND.equals(receivedIntent.getAction())) {
            Uri uri = receivedIntent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null) {
                sharedUris = new ArrayList();
                sharedUris.add(uri);
            }
        }
        else {
            sharedUris = receivedIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        }

        // The save-as field is shown only for exactly one URI, prefilled with the file name of its
        // last path segment. With several URIs, each keeps its own last segment.
        if (sharedUris == null || sharedUris.size() != 1) {
            saveAsGroup.setVisibility(View.GONE);
        }
        else {
            saveAsGroup.setVisibility(View.VISIBLE);
            saveAsView.setText(new File(((Uri) sharedUris.get(0)).getLastPathSegment()).getName());
        }

        // A fresh start uses the stored last_path, else external storage; a restore uses "mPath"
        // and may leave currentDir null.
        if (savedInstanceState == null) {
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            String path = settings.getString("last_path", null);
            if (path != null) {
                currentDir = new File(path);
            } else {
                currentDir = Environment.getExternalStorageDirectory();
            }
        }
        else {
            String path = savedInstanceState.getString("mPath");
            if (path != null)
                currentDir = new File(path);
        }

        // A null or missing folder, such as a deleted last_path, falls back to "/".
        if (currentDir == null || !currentDir.exists()) {
            currentDir = new File("/");
        }

        folderAdapter = new FolderListAdapter(this, currentDir);
        currentPathView.setText(currentDir.getPath());
        fileList.setAdapter(folderAdapter);
        // Taps go to SaveToItemListener, which changes currentDir and the adapter directly.
        fileList.setOnItemClickListener(itemClickListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuIds.save_to, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        // The name comes back through onInputConfirmed.
        if (item.getItemId() == ViewIds.new_folder) {
            InputDialogFragment.newInstance(
                    -1,
                    -1,
                    getString(StringIds.new_folder),
                    getString(StringIds.folder_name),
                    true
            ).show(getFragmentManager(), "InputDialogFragment");
        }
        else {
            // Other items go to the default Activity handling.
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under "mPath", the key onCreate reads on restore.
        outState.putString("mPath", currentDir.getAbsolutePath());
    }

}
