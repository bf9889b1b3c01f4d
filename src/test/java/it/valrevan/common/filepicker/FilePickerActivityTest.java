/*
 * Robolectric tests for FilePickerActivity over a small folder tree built in the app's files
 * directory. Each test starts the activity with an intent carrying an extension filter, a user_def
 * tag to be echoed back, an optional start path and boolean mode flags. It then taps list rows,
 * menu items and dialog buttons. Results are read from the activity's result intent, and dialogs
 * are looked up by their fragment tags after the main looper idles.
 */
package it.valrevan.common.filepicker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import it.valrevan.common.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class FilePickerActivityTest {

    private File dir;

    @Before
    public void setUp() throws Exception {
        // Builds a root folder holding sub/deep and three empty files, of which only a.pem and
        // c.pem match the .pem/.crt filter.
        dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "root");
        new File(dir, "sub/deep").mkdirs();
        for (String name : new String[]{"c.pem", "b.txt", "a.pem"})
            new File(dir, name).createNewFile();
    }

    /**
     * Every extra name given is set to true, so start(path, "save_mode") turns on save mode. A
     * null path leaves the path extra out, and the activity chooses its own start folder.
     */
    private FilePickerActivity start(String path, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FilePickerActivity.class)
                .putStringArrayListExtra("extensions", new ArrayList<>(Arrays.asList(".pem", ".crt")))
                .putExtra("user_def", "tag");
        if (path != null)
            intent.putExtra("path", path);
        for (String extra : extras)
            intent.putExtra(extra, true);
        FilePickerActivity activity = Robolectric.buildActivity(FilePickerActivity.class, intent).setup().get();
        // Runs any tasks posted during creation before the caller inspects the list or the path.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String shown(FilePickerActivity activity) {
        return ((TextView) activity.findViewById(ViewIds.current_path)).getText().toString();
    }

    /**
     * Finds the row by file name because positions depend on sorting and on the leading .. entry,
     * and fails the test when the name is absent.
     */
    private static void tap(FilePickerActivity activity, String name) {
        for (int i = 0; i < activity.adapter.getCount(); i++)
            if (activity.adapter.getFileAt(i).getName().equals(name)) {
                shadowOf(activity.fileList).performItemClick(i);
                return;
            }
        fail(name + " not listed");
    }

    /**
     * Idles first so that a result set from a posted callback is in place, then requires RESULT_OK
     * and returns the "file" extra.
     */
    private static String result(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getStringExtra("file");
    }

    /**
     * The dialog fragment is added by a transaction, so the looper must idle before
     * findFragmentByTag can see it.
     */
    private static AlertDialog dialog(Activity activity, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        return (AlertDialog) fragment.getDialog();
    }

    @Test
    public void picksFilteredFileAndRemembersFolder() {
        FilePickerActivity activity = start(dir.getPath());
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < activity.adapter.getCount(); i++)
            names.add(activity.adapter.getFileAt(i).getName());
        // The expected order is the .. entry, then folders, then matching files by name. b.txt is
        // filtered out, and c.pem, created first, still follows a.pem.
        assertEquals(Arrays.asList("..", "sub", "a.pem", "c.pem"), names);
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // Plain pick mode offers neither confirm nor new folder, because tapping a file returns it
        // at once.
        assertFalse(menu.findItem(ViewIds.confirm).isVisible());
        assertFalse(menu.findItem(ViewIds.new_folder).isVisible());

        tap(activity, "a.pem");
        assertEquals(new File(dir, "a.pem").getAbsolutePath(), result(activity));
        // The user_def extra comes back unchanged alongside the chosen file.
        assertEquals("tag", shadowOf(activity).getResultIntent().getSerializableExtra("user_def"));
        assertTrue(activity.isFinishing());
        // A new picker started without a path opens in the folder of the last pick.
        assertEquals(dir.getAbsolutePath(), shown(start(null)));
    }

    @Test
    public void foldersAreEnteredAndBackWalksHistory() {
        FilePickerActivity activity = start(dir.getPath());
        // Tapping .. moves up but is still recorded as a step, so back goes to sub/deep, then sub,
        // then root, and one more back finishes the activity.
        tap(activity, "sub");
        tap(activity, "deep");
        tap(activity, "..");
        assertEquals(new File(dir, "sub").getAbsolutePath(), shown(activity));
        activity.onBackPressed();
        assertEquals(new File(dir, "sub/deep").getAbsolutePath(), shown(activity));
        activity.onBackPressed();
        assertEquals(new File(dir, "sub").getAbsolutePath(), shown(activity));
        activity.onBackPressed();
        assertEquals(dir.getAbsolutePath(), shown(activity));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void saveAsAppendsExtensionAndConfirmsOverwrite() {
        // Save mode with a path to a missing file prefills its name. Confirming appends .pem, the
        // first listed extension, turning new into new.pem, and returns that path under dir.
        FilePickerActivity activity = start(new File(dir, "new").getPath(), "save_mode");
        assertEquals("new", activity.fileNameInput.getText().toString());
        shadowOf(activity).clickMenuItem(ViewIds.confirm);
        assertEquals("new.pem", activity.fileNameInput.getText().toString());
        assertEquals(new File(dir, "new.pem").getAbsolutePath(), result(activity));
        // a bare file name prefills the field and starts in the working folder
        activity = start("bare.pem", "save_mode");
        assertEquals("bare.pem", activity.fileNameInput.getText().toString());
        assertEquals(new File("").getAbsolutePath(), shown(activity));

        // In save mode, tapping an existing file only fills in the name. Confirm then asks before
        // overwriting, and the activity stays open until OK is pressed.
        activity = start(dir.getPath(), "save_mode");
        tap(activity, "c.pem");
        shadowOf(activity).clickMenuItem(ViewIds.confirm);
        assertFalse(activity.isFinishing());
        AlertDialog overwrite = dialog(activity, "ConfirmDialogFragment");
        assertEquals("c.pem already exists. Overwrite it?", shadowOf(overwrite).getMessage().toString());
        overwrite.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(new File(dir, "c.pem").getAbsolutePath(), result(activity));
    }

    @Test
    public void saveAsRefusesEmptyNameAndReadOnlyFolder() {
        // A name of only blanks counts as empty: the field shows an error and nothing is returned.
        FilePickerActivity activity = start(dir.getPath(), "save_mode");
        activity.fileNameInput.setText("  ");
        shadowOf(activity).clickMenuItem(ViewIds.confirm);
        assertEquals("This field is mandatory", activity.fileNameInput.getError().toString());
        assertFalse(activity.isFinishing());

        // /proc/sys folders refuse writing even to root
        activity = start("/proc/sys/kernel", "save_mode");
        // Even with a name, an unwritable folder shows a message dialog instead of returning a
        // result.
        activity.fileNameInput.setText("name");
        shadowOf(activity).clickMenuItem(ViewIds.confirm);
        AlertDialog message = dialog(activity, "MessageDialogFragment");
        assertEquals("The folder is read-only", shadowOf(message).getMessage().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void pickFolderCreatesEntersAndReturnsFolder() {
        // Creating a folder that already exists (sub) shows an error message, which is dismissed
        // with OK before the next try.
        FilePickerActivity activity = start(dir.getPath(), "pick_folder");
        shadowOf(activity).clickMenuItem(ViewIds.new_folder);
        AlertDialog input = dialog(activity, "InputDialogFragment");
        ((EditText) input.findViewById(ViewIds.input)).setText("sub");
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog error = dialog(activity, "MessageDialogFragment");
        assertEquals("The folder can't be created", shadowOf(error).getMessage().toString());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        shadowOf(activity).clickMenuItem(ViewIds.new_folder);
        input = dialog(activity, "InputDialogFragment");
        ((EditText) input.findViewById(ViewIds.input)).setText("made");
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The new folder is created on disk and entered. Going back up with .. and confirming
        // returns the current folder itself, since pick_folder mode returns folders.
        File made = new File(dir, "made");
        assertTrue(made.isDirectory());
        assertEquals(made.getAbsolutePath(), shown(activity));
        tap(activity, "..");
        shadowOf(activity).clickMenuItem(ViewIds.confirm);
        assertEquals(dir.getAbsolutePath(), result(activity));
    }
}
