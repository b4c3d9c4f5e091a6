package ru.zenlaro.android.restapi;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helpers of the REST layer. Network state is checked by ru.zenlaro.android.Utils.
 */
public class Utils {

    private static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Parses a "yyyy-MM-dd" date, e.g. a premiere date, as midnight in the given zone.
     */
    public static Calendar dateStringToCalendar(String date, TimeZone timeZone) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        format.setTimeZone(timeZone);
        format.setLenient(false);

        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.setTime(format.parse(date));
        return calendar;
    }

    public static boolean isNetworkAvailable(Context context) {
        return ru.zenlaro.android.Utils.isNetworkEnabled(context);
    }

    /**
     * Converts stored order ids to numbers; an entry that is not a number throws
     * NumberFormatException.
     */
    public static long[] convertListToArray(List<String> list) {
        long[] array = new long[list.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = Long.parseLong(list.get(i).trim());
        }
        return array;
    }
}
