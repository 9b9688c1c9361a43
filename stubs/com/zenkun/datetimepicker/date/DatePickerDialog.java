package com.zenkun.datetimepicker.date;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.widget.DatePicker;

/**
 * Replacement for the zenkun date-time picker's DatePickerDialog (not served by any registry): only
 * the members this app calls, under the names it calls them by (a = newInstance / show / dismiss,
 * b = OnDateSetListener). The chosen date (month 0-based) goes to the listener when OK is pressed.
 */
public class DatePickerDialog extends DialogFragment {

    public interface b {
        void a(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth);
    }

    private b listener;
    private int year;
    private int month;
    private int day;

    public static DatePickerDialog a(b listener, int year, int monthOfYear, int dayOfMonth) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.listener = listener;
        dialog.year = year;
        dialog.month = monthOfYear;
        dialog.day = dayOfMonth;
        return dialog;
    }

    public void a(FragmentManager manager, String tag) {
        show(manager, tag);
    }

    public void a() {
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final DatePicker picker = new DatePicker(getActivity());
        picker.updateDate(year, month, day);
        return new AlertDialog.Builder(getActivity())
                .setView(picker)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (listener != null) {
                            listener.a(DatePickerDialog.this, picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
                        }
                    }
                })
                .create();
    }
}
