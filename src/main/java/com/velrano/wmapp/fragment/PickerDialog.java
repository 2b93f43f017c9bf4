/*
 * Shows a dialog with a date picker and, when a string-array resource id is given, a number picker
 * over that list of times. On OK it hands year, month, day, hour and minute as strings to the
 * caller's callback. The factories parse their string arguments into ints in the argument Bundle,
 * and onCreateDialog reads them back into the string fields and sets up the pickers. The two
 * change listeners rewrite those fields, and onClick pads them and delivers them. The fields are
 * the only state the listeners and onClick share, so OK delivers whatever was chosen last.
 */
package com.velrano.wmapp.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.velrano.wmapp.R;

/**
 * The dialog is its own listener for both buttons and both pickers, so every user action lands in
 * this instance's fields.
 */
public class PickerDialog extends DialogFragment implements
        DialogInterface.OnClickListener,
        NumberPicker.OnValueChangeListener, DatePicker.OnDateChangedListener{

    private final String LOG_TAG = PickerDialog.class.getSimpleName();
    /**
     * Keys into the argument Bundle; the Bundle keeps the values when the system rebuilds the
     * fragment.
     */
    private static final String TITLE_KEY = "title";
    /**
     * Holds the string-array resource id of the time list; 0 (absent) means no list, and the
     * number picker is hidden.
     */
    private static final String PERIOD_KEY = "period";
    private static final String YEAR_KEY = "year";
    private static final String MONTH_KEY = "month";
    private static final String DAY_KEY = "day";
    private static final String HOUR_KEY = "hour";
    private static final String MINUTE_KEY = "minute";

    /**
     * Each dialog keeps its own caller. It is not in the arguments Bundle, so a dialog rebuilt by
     * the system has none, and OK then only closes it.
     */
    private PickerDialogCallback pickerDialogCallback;

    /**
     * Loaded in onCreateDialog only when a resource id was given. onValueChange splits an entry at
     * ':' and reads part 1, so every entry must contain a colon.
     */
    private String[] timeItems;

    // date
    private String year;
    /**
     * Until the number picker moves, hour holds the list position passed to the factory, not a
     * clock hour; minute stays "0" unless a factory set it.
     */
    private String month;
    private String day;
    private String hour;
    private String minute;


    /**
     * month, day, hour and minute arrive two digits long when they were one digit; year is passed
     * as it stands.
     */
    public interface PickerDialogCallback {
        void onPositivePress(String year, String month, String day, String hour, String minute);
    }

    /**
     * Without a time list, HOUR_KEY, MINUTE_KEY and PERIOD_KEY are absent, so hour and minute read
     * as 0, are sent as "00", and the time picker is hidden. The month is 1-based here.
     */
    public static PickerDialog newInstance(String pickerDialogTitle,
                                           String year,
                                           String month,
                                           String day,
                                           PickerDialogCallback callback) {

        PickerDialog fragment = new PickerDialog();
        Bundle args = new Bundle();
        args.putString(TITLE_KEY, pickerDialogTitle);
        // parseInt throws NumberFormatException on non-numeric text and drops leading zeros ("07"
        // is stored as 7); onClick pads it again.
        args.putInt(YEAR_KEY, Integer.parseInt(year));
        args.putInt(MONTH_KEY, Integer.parseInt(month));
        args.putInt(DAY_KEY, Integer.parseInt(day));

        fragment.pickerDialogCallback = callback;
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * timeRes is a string-array resource id for the time list. hour is the starting position in that
     * list, not a clock value.
     */
    public static PickerDialog newInstance(String pickerDialogTitle,
                                           String year,
                                           String month,
                                           String day,
                                           String hour,
                                           int timeRes,
                                           PickerDialogCallback callback) {


        PickerDialog fragment = new PickerDialog();
        Bundle args = new Bundle();
        args.putString(TITLE_KEY, pickerDialogTitle);
        args.putInt(YEAR_KEY, Integer.parseInt(year));
        args.putInt(MONTH_KEY, Integer.parseInt(month));
        args.putInt(DAY_KEY, Integer.parseInt(day));
        args.putInt(HOUR_KEY,Integer.parseInt(hour));
        args.putInt(PERIOD_KEY, timeRes);

        fragment.pickerDialogCallback = callback;
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same as the previous factory, but also stores a minute, so the callback gets it instead of
     * "00".
     */
    public static PickerDialog newInstance(String pickerDialogTitle,
                                           String year,
                                           String month,
                                           String day,
                                           String hour,
                                           String minute,
                                           int timeRes,
                                           PickerDialogCallback callback) {


        PickerDialog fragment = new PickerDialog();
        Bundle args = new Bundle();
        args.putString(TITLE_KEY, pickerDialogTitle);
        args.putInt(YEAR_KEY, Integer.parseInt(year));
        args.putInt(MONTH_KEY, Integer.parseInt(month));
        args.putInt(DAY_KEY, Integer.parseInt(day));
        args.putInt(HOUR_KEY,Integer.parseInt(hour));
        args.putInt(MINUTE_KEY,Integer.parseInt(minute));
        args.putInt(PERIOD_KEY, timeRes);

        fragment.pickerDialogCallback = callback;
        fragment.setArguments(args);
        return fragment;
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        int timeRes = getArguments().getInt(PERIOD_KEY, 0);


        year = String.valueOf(getArguments().getInt(YEAR_KEY));
        month = String.valueOf(getArguments().getInt(MONTH_KEY));
        day = String.valueOf(getArguments().getInt(DAY_KEY));
        // getInt returns 0 for a missing key, so these fields are never null.
        hour = String.valueOf(getArguments().getInt(HOUR_KEY));
        minute = String.valueOf(getArguments().getInt(MINUTE_KEY));

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The throwaway LinearLayout only supplies layout params; attachToRoot is false and the
        // view goes to the dialog through setView.
        View view = inflater.inflate(R.layout.picker_date_time, new LinearLayout(getActivity()), false);

        DatePicker datePicker = view.findViewById(R.id.datePicker);
        // DatePicker months are 0-based, so the 1-based month is lowered by 1 (7 becomes 6).
        // Passing this registers onDateChanged.
        datePicker.init(getArguments().getInt(YEAR_KEY), getArguments().getInt(MONTH_KEY) - 1, getArguments().getInt(DAY_KEY), this);

        NumberPicker numberPicker = view.findViewById(R.id.timePicker);
        if (timeRes != 0){
            timeItems = getResources().getStringArray(timeRes);

            // Positions 0 to length-1 map to the entries, and setDisplayedValues shows the entry
            // text in place of the number.
            numberPicker.setMinValue(0);
            numberPicker.setMaxValue(timeItems.length - 1);
            numberPicker.setDisplayedValues(timeItems);
            numberPicker.setValue(getArguments().getInt(HOUR_KEY));
            // The listener is attached after setValue, so the start position never reaches
            // onValueChange.
            numberPicker.setOnValueChangedListener(this);
        }else {
            numberPicker.setVisibility(View.GONE);
        }

        // The logo drawable is cast to BitmapDrawable and scaled to 50 by 50 pixels without
        // filtering for the title icon.
        final Bitmap originalBitmap = ((BitmapDrawable)
                ContextCompat.getDrawable(getContext(), R.drawable.icon_logo)).getBitmap();
        Bitmap bitmap = Bitmap.createScaledBitmap(originalBitmap, 50, 50, false);
        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(bitmapDrawable);
        builder.setTitle(getArguments().getString(TITLE_KEY));
        builder.setView(view);
        // Both buttons route to this class's onClick.
        builder.setNegativeButton(R.string.cancel, this);
        builder.setPositiveButton(R.string.ok, this);

        return builder.create();
    }


    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button delivers values; every other button id dismisses.
        switch (which){
            case AlertDialog.BUTTON_POSITIVE:
                // Pads single digits to two ("3" becomes "03") for values that came from the
                // arguments unchanged. The year is not padded.
                month = month.length() == 1 ? ("0" + month) : month ;
                day = day.length() == 1 ? ("0" + day) : day;
                hour = hour.length() == 1 ? ("0" + hour) : hour;
                minute = minute.length() == 1 ? ("0" + minute) : minute;

                Log.d(LOG_TAG, year + " " + month + " " + day + " " + hour + " " + minute + " >>>>>>");
                if (pickerDialogCallback != null) {
                    pickerDialogCallback.onPositivePress(year, month, day, hour, minute);
                }
                break;

            case AlertDialog.BUTTON_NEGATIVE:
                dismiss();
                break;

            default:
                dismiss();
                break;
        }
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // Part 0 of the entry becomes hour and part 1 minute, so "13:30" gives "13" and "30".
        String[] element = timeItems[newVal].split(":");
        hour = element[0];
        minute = element[1];

    }

    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        this.year = String.valueOf(year);
        // monthOfYear is 0-based: 0 becomes "1" and is padded to "01". The day is padded the same
        // way, 5 to "05".
        month = String.valueOf(monthOfYear + 1);
        month = month.length() == 1 ? ("0" + month) : month ;
        day = String.valueOf(dayOfMonth);
        day = day.length() == 1 ? ("0" + day) : day;
    }
}
