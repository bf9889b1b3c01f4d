package it.valrevan.common.dialog;

/**
 * Callback receiving a chosen date, with the month zero-based as in Calendar.
 */
public interface DateSetListener {
    void onDateSelected(int fragmentId, int id, int year, int month, int day, Object data);
}
