/*
 * Runs a file picker in three modes set by intent extras: open (tap a file to return it), pick
 * folder (confirm returns the current folder) and save (type a name, confirm returns the target
 * path). onCreate chooses the start folder and builds a FileListAdapter. FilePickerItemListener
 * and onBackPressed change currentDir, optionally recording earlier folders in dirHistory. Every
 * success goes through returnResult, which sets the "file" result, echoes "user_def" and stores
 * the current folder as "last_path" for the next fresh start. Saving over an existing file first
 * passes through an AlertFragment whose answer comes back in onConfirmed.
 */
package it.valrevan.common.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import it.valrevan.common.LayoutIds;
import it.valrevan.common.MenuIds;
import it.valrevan.common.StringIds;
import it.valrevan.common.ViewIds;
import it.valrevan.common.dialog.AlertFragment;
import it.valrevan.common.dialog.AlertResultListener;
import it.valrevan.common.dialog.InputDialogFragment;
import it.valrevan.common.dialog.InputResultListener;
import it.valrevan.common.dialog.MessageDialogFragment;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;

public class FilePickerActivity extends Activity implements AlertResultListener, InputResultListener {

    File currentDir;
    FileListAdapter adapter;
    TextView currentPathView;
    EditText fileNameInput;
    ListView fileList;
    private View saveModeGroup;

    /**
     * Read from the "backstack" extra; when false, dirHistory stays null and Back leaves at once.
     */
    boolean backstackEnabled;
    boolean saveMode;
    boolean pickFolder;
    /**
     * Stack of earlier folders: push adds and poll removes at the head, so Back returns to the
     * most recently left one.
     */
    ArrayDeque dirHistory;

    private AdapterView.OnItemClickListener itemClickListener = new FilePickerItemListener(this);
    /**
     * File name suffixes; in save mode the first one is appended to names lacking it.
     */
    private ArrayList extensions;
    private String pickerTitle;

    /**
     * Save mode validates and returns the typed target; any other mode returns the current folder.
     */
    private void confirmSelection() {
        if (saveMode) {
            String filename = fileNameInput.getText().toString();
            if (filename == null)
                filename = "";
            else
                filename = filename.trim();
            // A blank name marks the field with an error and keeps the screen open.
            if (filename.isEmpty()) {
                fileNameInput.setError(getString(StringIds.error_mandatory_field));
                return;
            }
            else if (!currentDir.canWrite()) {
                MessageDialogFragment.newInstance(
                        -1,
                        getString(StringIds.error),
                        getString(StringIds.error_readonly_directory)).show(
                        getFragmentManager(), "MessageDialogFragment");
                return;
            }

            // Example: extensions [".txt", ".csv"] and name "notes" give "notes.txt", shown back
            // in the field, while "a.csv" becomes "a.csv.txt" since only the first suffix is
            // checked.
            if (!extensions.isEmpty()) {
                String defaultExtension = (String) extensions.get(0);
                if (!filename.endsWith(defaultExtension)) {
                    filename += defaultExtension;
                    fileNameInput.setText(filename);
                }
            }

            File saveFile = new File(currentDir.getAbsolutePath() + "/" + filename);
            // An existing file is not returned directly. The overwrite dialog carries its absolute
            // path as payload, and onConfirmed returns that path when fragmentId is -1.
            if (saveFile.exists()) {
                // A read-only existing file cannot be overwritten, so this fails before asking.
                if (!saveFile.canWrite()) {
                    MessageDialogFragment.newInstance(
                            -1,
                            getString(StringIds.error),
                            getString(StringIds.error_readonly_file)).show(
                            getFragmentManager(), "MessageDialogFragment");
                    return;
                }

                AlertFragment.newInstance(
                        -1,
                        0,
                        getString(StringIds.confirm),
                        getString(StringIds.confirm_file_overwrite, filename),
                        saveFile.getAbsolutePath()).show(
                        getFragmentManager(), "ConfirmDialogFragment");
                return;
            }

            // A new file is returned without confirmation; nothing is created here.
            returnResult(saveFile.getAbsolutePath());
            return;
        }

        returnResult(currentDir.getAbsolutePath());
    }

    /**
     * Package-visible so FilePickerItemListener can return a tapped file. last_path stores the
     * browsed folder, not the file path; commit writes synchronously before finish.
     */
    final void returnResult(String filePath) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("file", filePath);
        // Passes back whatever the caller put under "user_def".
        resultIntent.putExtra("user_def", getIntent().getSerializableExtra("user_def"));
        setResult(RESULT_OK, resultIntent);
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        settings.edit().putString("last_path", currentDir.getAbsolutePath()).commit();
        finish();
    }

    @Override
    public void onInputConfirmed(int fragmentId, int id, String text, Object data) {
        File newFolder = new File(currentDir, text);
        // mkdir creates one level and returns false when the folder exists or cannot be created;
        // on success the picker enters the new folder without recording it in dirHistory.
        if (newFolder.mkdir()) {
            currentDir = newFolder;
            currentPathView.setText(currentDir.getAbsolutePath());
            adapter.setDirectory(currentDir);
        }
        else {
            MessageDialogFragment.newInstance(
                    -1,
                    getString(StringIds.error),
                    getString(StringIds.error_cant_create_folder)).show(
                    getFragmentManager(), "MessageDialogFragment");
        }
    }

    @Override
    public void onConfirmed(int fragmentId, int id, boolean confirmed, Object data) {
        // Any fragmentId but -1 names a fragment, and the result is passed on to it. A fragmentId
        // of -1 is the overwrite confirmation, whose data is the target path.
        if (fragmentId != -1) {
            // The fragment found under fragmentId must implement AlertResultListener, or the cast
            // fails.
            AlertResultListener listener = (AlertResultListener) getFragmentManager().findFragmentById(fragmentId);
            listener.onConfirmed(fragmentId, id, confirmed, data);
        }
        else if (confirmed) {
            // Only a confirmed overwrite returns; a declined one leaves the picker open.
            returnResult((String) data);
        }
    }

    @Override
    public void onBackPressed() {
        if (backstackEnabled) {
            // poll returns null once the history is empty, and Back then closes the picker.
            File last = (File) dirHistory.poll();
            if (last != null) {
                currentDir = last;
                adapter.setDirectory(currentDir);
                currentPathView.setText(currentDir.getAbsolutePath());
                // Scrolls the reloaded list back to its top.
                fileList.setSelectionAfterHeaderView();
            } else {
                super.onBackPressed();
            }
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.file_picker);

        // Find GUI items
        currentPathView = (TextView) findViewById(ViewIds.current_path);
        fileNameInput = (EditText) findViewById(ViewIds.file_name);
        saveModeGroup = findViewById(ViewIds.save_mode_grp);
        fileList = (ListView) findViewById(ViewIds.file_list);

        Intent intent = getIntent();

        // Read parameters
        backstackEnabled = intent.getBooleanExtra("backstack", true);
        // With no extras the picker opens files, keeps history and applies no extension filter.
        saveMode = intent.getBooleanExtra("save_mode", false);
        pickFolder = intent.getBooleanExtra("pick_folder", false);
        extensions = intent.getStringArrayListExtra("extensions");
        pickerTitle = intent.getStringExtra("title");

        if (extensions == null) extensions = new ArrayList();

        // Set current path
        String path = null;
        // On a fresh start the "path" extra wins, then the stored last_path; a restore uses the
        // saved "path" instead.
        if (savedInstanceState == null) {
            path = intent.getStringExtra("path");
            if (path == null || path.isEmpty()) {
                SharedPreferences settings = getPreferences(MODE_PRIVATE);
                path = settings.getString("last_path", null);
            }
        } else {
            path = savedInstanceState.getString("path");
        }

        if (path != null) {
            currentDir = new File(path).getAbsoluteFile();
        } else {
            currentDir = Environment.getExternalStorageDirectory();
        }

        // Save as mode
        if (saveMode) {
            // A save path that is not a directory but has a directory parent, e.g.
            // "/sdcard/a.txt", puts "a.txt" in the name field and opens "/sdcard".
            if (!currentDir.isDirectory() && currentDir.getParentFile().isDirectory()) {
                fileNameInput.setText(currentDir.getName());
                currentDir = currentDir.getParentFile();
            }

            saveModeGroup.setVisibility(View.VISIBLE);
        } else {
            saveModeGroup.setVisibility(View.GONE);
        }

        // Validate path
        if (!currentDir.isDirectory())
            currentDir = currentDir.getParentFile();
        // After the parent step, a path that still does not exist falls back to external storage.
        if (!currentDir.exists())
            currentDir = Environment.getExternalStorageDirectory();

        // Set current picker directory
        adapter = new FileListAdapter(
                this,
                currentDir,
                (String[]) extensions.toArray(new String[extensions.size()])
        );

        // Set title
        if (pickerTitle != null)
            setTitle(pickerTitle);

        // Update navigation bar and list view
        currentPathView.setText(currentDir.getAbsolutePath());
        fileList.setAdapter(adapter);
        // Taps go to FilePickerItemListener, which edits currentDir and the adapter directly.
        fileList.setOnItemClickListener(itemClickListener);

        // With history on, Home shows as Up, and dirHistory is created here before any tap can
        // push to it.
        if (backstackEnabled) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            dirHistory = new ArrayDeque();
        }

        // Keeps the keyboard hidden at start even when the save-mode name field is visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuIds.file_picker, menu);
        // Plain open mode returns files by tapping them, so confirm and new folder are hidden.
        if (!saveMode && !pickFolder) {
            menu.findItem(ViewIds.confirm).setVisible(false);
            menu.findItem(ViewIds.new_folder).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Home closes the whole picker, not one folder level; without history it does nothing
            // but is still reported as handled.
            if (backstackEnabled) {
                finish();
            }
        }
        else if (id == ViewIds.confirm) {
            confirmSelection();
        }
        else if (id == ViewIds.new_folder) {
            // The folder name comes back through onInputConfirmed.
            InputDialogFragment.newInstance(
                    -1,
                    0,
                    getString(StringIds.new_folder),
                    getString(StringIds.folder_name),
                    true
            ).show(getFragmentManager(), "InputDialogFragment");
        }
        else {
            handled = false;
        }

        return handled;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back under the same key by onCreate after a restart.
        outState.putString("path", currentDir.getAbsolutePath());
    }

}
