/*
 * Static helpers with no shared state. nextPhase and previousPhase parse a compact timestamp, move
 * it by a number of calendar units and format it back in the same pattern. getTypeResource and
 * getNamesMonthResource map codes to string resource IDs, returning 0 for anything unknown, and
 * toBuddhistYear offsets a year number.
 */
package com.velrano.wmapp.utils;

import android.util.Log;

import com.velrano.wmapp.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Utilities {
    private static final String TAG = Utilities.class.getSimpleName();

    public static String nextPhase(String currentDate, int calendarType, int unit) {
        Date date = null;
        SimpleDateFormat sdf;

        // Only Calendar.MINUTE selects the 12-digit minute pattern; any other field, such as
        // HOUR_OF_DAY or DATE, uses the 10-digit hour pattern, so the input string must match that
        // choice.
        if (Calendar.MINUTE == calendarType) {
            sdf = new SimpleDateFormat("yyyyMMddHHmm");
        } else {
            sdf = new SimpleDateFormat("yyyyMMddHH");
        }

        try {
            // On a parse failure the exception is only logged and date stays null, which setTime
            // below cannot accept.
            date = sdf.parse(currentDate);
        } catch (ParseException e) {
            Log.d(TAG, e.getMessage());
        }

        Calendar nextPhaseHour = Calendar.getInstance();
        nextPhaseHour.setTime(date);
        // Calendar carries over, so an hour of 23 plus one hour becomes 00 on the next day, with
        // month and year rolling as needed.
        nextPhaseHour.add(calendarType, unit);

        return sdf.format(nextPhaseHour.getTime());
    }

    public static String previousPhase(String currentDate, int calendarType, int unit) {
        Date date = null;
        SimpleDateFormat sdf;

        if (Calendar.MINUTE == calendarType) {
            sdf = new SimpleDateFormat("yyyyMMddHHmm");
        } else {
            sdf = new SimpleDateFormat("yyyyMMddHH");
        }

        try {
            date = sdf.parse(currentDate);
        } catch (ParseException e) {
            Log.d(TAG, e.getMessage());
        }

        Calendar previousPhaseHour = Calendar.getInstance();
        previousPhaseHour.setTime(date);
        // Negating unit reuses add to step back, so previousPhase(x, f, n) gives the same result
        // as nextPhase(x, f, -n).
        previousPhaseHour.add(calendarType, -unit);

        return sdf.format(previousPhaseHour.getTime());
    }

    public static int getTypeResource(String type) {
        // A string switch on a null type throws; an unknown code returns 0, which is not a valid
        // resource ID.
        switch (type) {
            case Constant.TYPE_BRIGHTNESS:
                return R.string.dec_brightness;
            case Constant.TYPE_GRAUPEL:
                return R.string.dec_graupel;
            case Constant.TYPE_HYDROMETER:
                return R.string.dec_hydrometer;
            case Constant.TYPE_RELATIVE_HUMIDITY:
                return R.string.dec_humidity;
            case Constant.TYPE_SHORTWAVE_SOLAR:
                return R.string.dec_solar;
            case Constant.TYPE_SNOW:
                return R.string.dec_snow;
            case Constant.TYPE_SURFACE:
                return R.string.dec_surface;
            case Constant.TYPE_TEMPERATURE:
                return R.string.dec_temperature;
            case Constant.TYPE_VIS:
                return R.string.dec_vis;
            case Constant.TYPE_WATER_PATH:
                return R.string.dec_water_path;
            case Constant.TYPE_WIND:
                return R.string.dec_wind;
            case Constant.QUAKE_HOUR:
                return R.string.hourly;
            case Constant.QUAKE_DAY:
                return R.string.daily;
            case Constant.QUAKE_WEEK:
                return R.string.weekly;
            case Constant.QUAKE_MONTH:
                return R.string.monthly;
            default:
                return 0;
        }
    }

    public static String toBuddhistYear(String value) {
        int v = Integer.parseInt(value);
        // Adding 543 shifts a Common Era year to the Buddhist Era, so 2000 becomes 2543;
        // non-numeric input throws NumberFormatException.
        v += 543;
        return Integer.toString(v);
    }

    /**
     * Months are numbered 1 to 12, so a Calendar.MONTH value, which starts at 0, needs one added
     * first; anything outside that range returns 0.
     */
    public static int getNamesMonthResource(int month) {
        switch (month) {
            case 1:
                return R.string.jan;
            case 2:
                return R.string.feb;
            case 3:
                return R.string.mar;
            case 4:
                return R.string.apr;
            case 5:
                return R.string.may;
            case 6:
                return R.string.jun;
            case 7:
                return R.string.jul;
            case 8:
                return R.string.aug;
            case 9:
                return R.string.sep;
            case 10:
                return R.string.oct;
            case 11:
                return R.string.nov;
            case 12:
                return R.string.dec;
            default:
                return 0;
        }
    }
}
