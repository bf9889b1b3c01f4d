/*
 * Robolectric tests for the shared dialog fragments. Each test shows a fragment from a Host
 * activity, drives it through its buttons, list or keys, and checks the arguments the fragment
 * hands back to Host's listener method. Host implements every listener interface and keeps the
 * last call's arguments as one list, so each assertion compares a whole call at once. Showing and
 * clicking both idle the main looper, because fragment transactions and dialog callbacks run as
 * posted tasks.
 */
package it.valrevan.common.dialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import it.valrevan.common.ViewIds;
import it.valrevan.common.saveto.SendToSdCardActivity;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    /** The activity that shows the dialogs and takes their results, as the app's callers do. */
    public static class Host extends Activity implements AlertResultListener, InputResultListener,
            MessageResultListener, DateSetListener, SendToResultListener {
        /**
         * Holds the arguments of the last callback in order, or null until one fires, so
         * assertNull shows that no callback was made.
         */
        List<Object> result;

        public void onConfirmed(int fragmentId, int id, boolean confirmed, Object data) {
            result = Arrays.asList(fragmentId, id, confirmed, data);
        }

        public void onInputConfirmed(int fragmentId, int id, String value, Object data) {
            result = Arrays.asList(fragmentId, id, value, data);
        }

        public void onMessageConfirmed(int fragmentId, int id, Object data) {
            result = Arrays.asList(fragmentId, id, data);
        }

        public void onDateSelected(int fragmentId, int id, int year, int month, int day, Object data) {
            result = Arrays.asList(fragmentId, id, year, month, day, data);
        }

        public void onSendToTargetSelected(int fragmentId, int requestId, String packageName, String className,
                Object data) {
            result = Arrays.asList(fragmentId, requestId, packageName, className, data);
        }
    }

    private Host host;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so its fragment manager can
        // show dialogs.
        host = Robolectric.buildActivity(Host.class).setup().get();
    }

    /**
     * show() only commits a transaction, so the looper must idle before getDialog returns the
     * created dialog.
     */
    private Dialog show(DialogFragment fragment) {
        fragment.show(host.getFragmentManager(), "dialog");
        idle();
        return fragment.getDialog();
    }

    /**
     * Runs every pending main-looper task, including dismissals and listener calls posted by the
     * dialogs.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles after the click so that any posted dismissal or callback has finished before the
     * assertions run.
     */
    private void click(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        idle();
    }

    @Test
    public void sendToListsSdCardFirstThenShareTargets() {
        // The arguments are fragment id 7, request id 3, a title and a MIME type, and the list
        // must hold the SD card row plus at least one share target.
        ListView list = (ListView) show(SendToDialogFragment.newInstance(7, 3, "Send", "application/x-pem-file"))
                .findViewById(ViewIds.list);
        assertTrue(list.getAdapter().getCount() >= 2);
        // A null convertView makes the adapter build row 0 afresh so its label can be read.
        TextView first = (TextView) list.getAdapter().getView(0, null, list);
        assertEquals("Save to SD card", first.getText().toString());
        // Row 0 reports this app's package and the SendToSdCardActivity class, with null data
        // because none was given.
        shadowOf(list).performItemClick(0);
        assertEquals(Arrays.asList(7, 3, host.getPackageName(), SendToSdCardActivity.class.getName(), null),
                host.result);

        // Clearing the result means the next assertions can pass only on a new callback, here for
        // a share with a null MIME type.
        host.result = null;
        list = (ListView) show(SendToDialogFragment.newInstance(7, 4, "Send", null)).findViewById(ViewIds.list);
        for (int i = 1; i < list.getAdapter().getCount(); i++)
            list.getAdapter().getView(i, null, list);
        // Row 1 carries request id 4, and the asserted package shows that it is also an entry of
        // this app.
        shadowOf(list).performItemClick(1);
        assertEquals(4, host.result.get(1));
        assertEquals(host.getPackageName(), host.result.get(2));
    }

    @Test
    public void alertReportsOkAndCancelWithData() {
        // The five-argument form passes "payload", which OK reports with confirmed true.
        click(show(AlertFragment.newInstance(5, 2, "Title", "Message", "payload")), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(5, 2, true, "payload"), host.result);
        // The four-argument form carries no data, so Cancel reports false and null.
        click(show(AlertFragment.newInstance(5, 2, "Title", "Message")), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList(5, 2, false, null), host.result);
    }

    @Test
    public void inputKeepsMandatoryEmptyFieldOpenAndMasksPassword() {
        // Both true flags are in play here: the assertions below show a mandatory field with
        // password masking, labelled "Password", with "data" to be handed back.
        Dialog dialog = show(InputDialogFragment.newInstance(5, 2, "Title", "Password", true, true, "data"));
        EditText input = (EditText) dialog.findViewById(ViewIds.input);
        assertEquals("Password", ((TextView) dialog.findViewById(ViewIds.label)).getText().toString());
        assertTrue(input.getTransformationMethod() instanceof PasswordTransformationMethod);
        // OK on an empty mandatory field sets an error on the field, keeps the dialog open and
        // fires no callback.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertNull(host.result);
        assertEquals("This field is mandatory", input.getError().toString());
        assertTrue(dialog.isShowing());

        // The value is reported trimmed, so "  secret " becomes "secret", and the dialog is then
        // dismissed.
        input.setText("  secret ");
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(5, 2, "secret", "data"), host.result);
        assertFalse(dialog.isShowing());

        // A field that isn't mandatory and has no data accepts empty text and reports "" with
        // null.
        dialog = show(InputDialogFragment.newInstance(5, 3, "Title", "Name", false));
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(5, 3, "", null), host.result);
    }

    @Test
    public void messageClosesOnlyThroughOk() {
        MessageDialogFragment fragment = MessageDialogFragment.newInstance(5, "Title", "Message");
        Dialog dialog = show(fragment);
        // The back key doesn't cancel this dialog; only OK closes it.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(dialog.isShowing());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        // The three-argument form stores no "id" argument, and without one OK closes the dialog
        // with no callback.
        assertNull(host.result);

        fragment = MessageDialogFragment.newInstance(5, "Title", "Message");
        // The id is put into the arguments before show, and OK then reports fragment id 5, id 4
        // and null data.
        fragment.getArguments().putInt("id", 4);
        click(show(fragment), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(5, 4, null), host.result);
    }

    @Test
    public void datePickerReportsDateAndStartsNoEarlierThanToday() {
        // A date two months ahead is reported as its year, zero-based Calendar month and day.
        Calendar date = Calendar.getInstance();
        date.add(Calendar.MONTH, 2);
        click(show(DatePickerFragment.newInstance(5, 2, date.getTime())), DatePickerDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(5, 2, date.get(Calendar.YEAR), date.get(Calendar.MONTH),
                date.get(Calendar.DAY_OF_MONTH), null), host.result);

        // A start date seven days (7 × 86400000 ms) in the past is raised to today, so OK reports
        // today's date.
        Calendar today = Calendar.getInstance();
        DatePickerDialog dialog = (DatePickerDialog) show(
                DatePickerFragment.newInstance(5, 2, new Date(today.getTimeInMillis() - 7 * 86400000L)));
        click(dialog, DatePickerDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(5, 2, today.get(Calendar.YEAR), today.get(Calendar.MONTH),
                today.get(Calendar.DAY_OF_MONTH), null), host.result);
    }
}
