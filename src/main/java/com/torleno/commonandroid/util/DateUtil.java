package com.torleno.commonandroid.util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates for day checks and messages, and the fixed dates of the app's sunset on November 30, 2022.
 */
public class DateUtil {

    static final String MESSAGE_DATE_FORMAT = "MMMM d, yyyy";

    public static int getDayOfYear() {
        return Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
    }

    /**
     * The day of the given time, e.g. "November 30, 2022".
     */
    public static String getDate(long millis) {
        return new SimpleDateFormat(MESSAGE_DATE_FORMAT, Locale.US).format(new Date(millis));
    }

    /**
     * True from September 1, 2022 on: users are told about the sunset on every start from then,
     * after the sunset as well.
     */
    public static boolean getSunSetNotificationDate(Context context) {
        return reached(2022, Calendar.SEPTEMBER, 1);
    }

    /**
     * True from December 1, 2022 on, the first day after the sunset of November 30, 2022.
     */
    public static boolean getSunSetTriggeredDate(Context context) {
        return reached(2022, Calendar.DECEMBER, 1);
    }

    /**
     * True once local time has reached the start of the given day.
     */
    static boolean reached(int year, int month, int day) {
        Calendar date = Calendar.getInstance();
        date.clear();
        date.set(year, month, day);
        return !Calendar.getInstance().before(date);
    }
}
