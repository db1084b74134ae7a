package com.torleno.commonandroid.activity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Of the marketing screen only its date helper is in use: CustomerAccessDaoImpl keeps the day on
 * which the expiration text was last shown and compares it with today's date.
 */
public class MarketingActivity {
    static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Today's date on the device clock, for example "2022-11-30". Two calls on the same day give
     * equal strings.
     */
    public static String getTodaysDate() {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date());
    }
}
