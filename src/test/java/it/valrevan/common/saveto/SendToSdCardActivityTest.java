/*
 * Robolectric tests for SendToSdCardActivity, which receives shared streams through a send intent.
 * Source files are written to the cache directory and shared as file URIs, either one through
 * ACTION_SEND or several through ACTION_SEND_MULTIPLE. A target folder on external storage is
 * reached through the activity's folder list. The tests check what is copied where and under which
 * name, and that refused input or a cancel leaves the target untouched.
 */
package it.valrevan.common.saveto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import it.valrevan.common.ViewIds;

@RunWith(RobolectricTestRunner.class)
public class SendToSdCardActivityTest {

    private File target;
    private Uri one;
    private Uri two;

    /**
     * Writes with the platform default charset, which read() also uses to decode, so the contents
     * compare equal. Returns a file: URI for sharing.
     */
    private static Uri write(File file, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes());
        out.close();
        return Uri.fromFile(file);
    }

    @Before
    public void setUp() throws Exception {
        File shared = RuntimeEnvironment.getApplication().getCacheDir();
        one = write(new File(shared, "one.pem"), "first");
        two = write(new File(shared, "two.crt"), "second");
        // The target must appear in the activity's first listing, since the tests enter it by name
        // without navigating anywhere else.
        target = new File(Environment.getExternalStorageDirectory(), "target");
        target.mkdirs();
    }

    /**
     * A single URI goes as one EXTRA_STREAM extra under ACTION_SEND, while several go as a
     * parcelable list under ACTION_SEND_MULTIPLE.
     */
    private static SendToSdCardActivity share(Uri... uris) {
        Intent intent = new Intent(uris.length == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
        if (uris.length == 1)
            intent.putExtra(Intent.EXTRA_STREAM, uris[0]);
        else
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(uris)));
        SendToSdCardActivity activity = Robolectric.buildActivity(SendToSdCardActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Taps a folder row by name, and fails the test when the current listing doesn't hold it.
     */
    private static void enter(SendToSdCardActivity activity, String name) {
        for (int i = 0; i < activity.folderAdapter.getCount(); i++)
            if (activity.folderAdapter.getFileAt(i).getName().equals(name)) {
                shadowOf(activity.fileList).performItemClick(i);
                return;
            }
        fail(name + " not listed");
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void savesOneStreamUnderTypedNameAndRemembersFolder() throws Exception {
        SendToSdCardActivity activity = share(one);
        // A single stream prefills the save-as field with the stream's file name.
        assertEquals("one.pem", activity.saveAsView.getText().toString());
        enter(activity, "target");
        activity.saveAsView.setText("copy.pem");
        activity.findViewById(ViewIds.save).performClick();
        assertEquals("first", read(new File(target, "copy.pem")));
        assertTrue(activity.isFinishing());
        // A second share opens in the folder where the last save went.
        assertEquals(target.getPath(), share(one).currentPathView.getText().toString());
        // a document id holding folders prefills only its file name
        assertEquals("one.pem", share(Uri.parse("content://docs/document/primary%3ADownload%2Fone.pem"))
                .saveAsView.getText().toString());
    }

    @Test
    public void savesSeveralStreamsUnderTheirNamesAndCancelCopiesNothing() throws Exception {
        SendToSdCardActivity activity = share(one, two);
        // With several streams the save-as group is hidden and each stream is saved under its own
        // file name.
        assertEquals(View.GONE, activity.findViewById(ViewIds.save_as_grp).getVisibility());
        enter(activity, "target");
        activity.findViewById(ViewIds.save).performClick();
        assertEquals("first", read(new File(target, "one.pem")));
        assertEquals("second", read(new File(target, "two.crt")));

        // Deleting one.pem first means its absence after cancel shows that nothing was copied.
        new File(target, "one.pem").delete();
        activity = share(one, two);
        activity.findViewById(ViewIds.cancel).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(new File(target, "one.pem").exists());
    }

    @Test
    public void emptyNameIsRefusedAndNewFolderIsEntered() throws Exception {
        SendToSdCardActivity activity = share(one);
        enter(activity, "target");
        // An empty name is refused with a field error; the activity stays open and target stays
        // empty.
        activity.saveAsView.setText("");
        activity.findViewById(ViewIds.save).performClick();
        assertEquals("This field is mandatory", activity.saveAsView.getError().toString());
        assertFalse(activity.isFinishing());
        assertEquals(0, target.list().length);

        // The new folder is made inside the current folder and becomes the shown path.
        shadowOf(activity).clickMenuItem(ViewIds.new_folder);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog input = (AlertDialog) ((DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("InputDialogFragment")).getDialog();
        ((EditText) input.findViewById(ViewIds.input)).setText("fresh");
        input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(new File(target, "fresh").isDirectory());
        assertEquals(new File(target, "fresh").getPath(), activity.currentPathView.getText().toString());
    }
}
