/*
 * Shows a date picker preset to a given date and sends the chosen day to the host activity.
 * newInstance stores the ids and start date in the arguments. onCreateDialog builds a
 * DatePickerDialog with this fragment as its listener and blocks days before today. onDateSet
 * forwards year, month and day, with the ids and optional data, to the activity, which must
 * implement DateSetListener.
 */
package it.valrevan.common.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    /**
     * A null date is allowed and makes the picker open on today.
     */
    public static DatePickerFragment newInstance(int fragmentId, int id, Date date) {

        final DatePickerFragment dialog = new DatePickerFragment();
        final Bundle bundle = new Bundle();

        bundle.putInt("fragment_id", fragmentId);
        bundle.putInt("id", id);
        bundle.putSerializable("date", date);
        dialog.setArguments(bundle);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default date in the picker
        final Date startDate = (Date) getArguments().getSerializable("date");
        final Calendar calendar = Calendar.getInstance();
        // Without a start date the calendar keeps the current moment from Calendar.getInstance.
        if (startDate != null) {
            calendar.setTime(startDate);
        }
        final int startYear = calendar.get(Calendar.YEAR);
        // Calendar months are zero-based, so March is 2, which is the form DatePickerDialog takes
        // and onDateSet returns.
        final int startMonth = calendar.get(Calendar.MONTH);
        final int startDay = calendar.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        final DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, startYear, startMonth, startDay);

        // Midnight of today becomes the minimum date, so today stays selectable while earlier days
        // are disabled; at 15:30 the time is cut back to 00:00:00.000 of the same day.
        final Calendar startDateCalendar = Calendar.getInstance();
        startDateCalendar.set(Calendar.HOUR_OF_DAY, 0);
        startDateCalendar.set(Calendar.MINUTE, 0);
        startDateCalendar.set(Calendar.SECOND, 0);
        startDateCalendar.set(Calendar.MILLISECOND, 0);
        dialog.getDatePicker().setMinDate(startDateCalendar.getTimeInMillis());

        // The title is set only when the arguments hold a title key; otherwise the dialog keeps
        // its default title.
        if (getArguments().containsKey("title")) {
            dialog.setTitle(getArguments().getString("title"));
        }

        return dialog;
    }

    @Override
    public void onDateSet(DatePicker startDatePicker, int startYear, int startMonth, int startDay) {
        final int fragmentId = getArguments().getInt("fragment_id");
        final int id = getArguments().getInt("id");
        // The data is read as a Parcelable when data_parcelable is true and as a Serializable
        // otherwise, then sent with the ids and the zero-based month.
        final Object data = getArguments().getBoolean("data_parcelable") ? getArguments().getParcelable("data") : getArguments().getSerializable("data");
        ((DateSetListener) getActivity()).onDateSelected(fragmentId, id, startYear, startMonth, startDay, data);
    }
}
