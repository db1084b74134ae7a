package com.torleno.commonandroid.util;

import android.content.Context;
import android.util.Log;

import com.torleno.commonandroid.db.ContentMetadataDao;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

/**
 * State of the installed content: whether it is there and opens with the current key, and
 * whether it has expired. The expiration is the content's own padlockdate (app_about), in
 * PADLOCK_DATE_FORMAT; updateExpirationDate copies it into prefs as milliseconds.
 */
public class ContentMetadataUtil {

    /** Thirty days past the expiration in which expired content may still be used. */
    public static final long GRACE_PERIOD_TIME = 30L * 24 * 60 * 60 * 1000;

    /** Set by hasContentExpired: expired, but the grace period has not passed yet. */
    public static boolean isInGracePeriod;

    /** Format of padlockdate in app_about, e.g. "2026-06-30"; the content expires as that day starts. */
    public static final String PADLOCK_DATE_FORMAT = "yyyy-MM-dd";

    static final String KEY_EXPIRATION_DATE = "content_expiration_date_key";
    static final String KEY_EXPIRATION_NEEDS_UPDATE = "expiration_date_needs_update_key";
    static final String KEY_CHECK_ERROR = "has_content_check_error_key";
    static final String KEY_EXPIRATION_DIALOG_DAY = "expiration_dialog_shown_day_key";

    /** Where ContentUpdateManager installs the content and the DAOs open it. */
    static final String DB_FILE_PATH = "/data/data/%s/databases/";

    String getDbPathname(Context context) {
        return String.format(DB_FILE_PATH, context.getPackageName())
            + ContentUpdateManager.DB_FILE_NAME;
    }

    public boolean isAppHasContent(Context context) {
        return new File(getDbPathname(context)).exists();
    }

    /**
     * True when the content opens and reads with the key made from this device and package.
     */
    public boolean isDbWorkingWithNewKey(Context context) {
        if (!isAppHasContent(context)) {
            return false;
        }
        SQLiteDatabase db = null;
        try {
            SQLiteDatabase.loadLibs(context);
            db = SQLiteDatabase.openOrCreateDatabase(getDbPathname(context),
                DeviceUtil.getDeviceId(context) + context.getPackageName(), null);
            Cursor c = db.rawQuery("select count(*) from sqlite_master", null);
            c.moveToNext();
            c.close();
            return true;
        } catch (SQLiteException e) {
            Log.i(getClass().getSimpleName(), "content does not open with the key", e);
            return false;
        } finally {
            if (db != null && db.isOpen()) db.close();
        }
    }

    /**
     * Expiration from prefs (see updateExpirationDate); false while none is known.
     */
    public boolean hasContentExpired(Context context) {
        return hasExpired(PrefUtil.getLongValue(context, KEY_EXPIRATION_DATE));
    }

    /**
     * Expiration read from the content itself; false when it has none.
     */
    public boolean hasContentExpired(ContentMetadataDao dao) {
        return hasExpired(parseExpiration(dao.fetchExpiration()));
    }

    /**
     * Stores the content's expiration in prefs (0 when it has none) and clears the flag that
     * asked for it.
     */
    public void updateExpirationDate(Context context, ContentMetadataDao dao) {
        PrefUtil.setValue(context, KEY_EXPIRATION_DATE, parseExpiration(dao.fetchExpiration()));
        PrefUtil.setValue(context, KEY_EXPIRATION_NEEDS_UPDATE, false);
    }

    public boolean isAppHasContentCheckError(Context context) {
        return PrefUtil.getBooleanValue(context, KEY_CHECK_ERROR);
    }

    /**
     * Compares the day of year only, as the other daily checks do.
     */
    public boolean isExpirationDialogShownToday(Context context) {
        return PrefUtil.getIntValue(context, KEY_EXPIRATION_DIALOG_DAY) == DateUtil.getDayOfYear();
    }

    public void setExpirationDialogShownToday(Context context) {
        PrefUtil.setValue(context, KEY_EXPIRATION_DIALOG_DAY, DateUtil.getDayOfYear());
    }

    /**
     * An expiration of 0 means none is known. Sets isInGracePeriod on every call.
     */
    boolean hasExpired(long expiration) {
        long now = System.currentTimeMillis();
        boolean expired = expiration != 0 && now >= expiration;
        isInGracePeriod = expired && now < expiration + GRACE_PERIOD_TIME;
        return expired;
    }

    /**
     * Milliseconds of the padlockdate's start of day; 0 when it is empty or not a date.
     */
    long parseExpiration(String padlockdate) {
        if (padlockdate == null || padlockdate.trim().length() == 0) {
            return 0;
        }
        try {
            return new SimpleDateFormat(PADLOCK_DATE_FORMAT, Locale.US).parse(padlockdate.trim()).getTime();
        } catch (ParseException e) {
            Log.i(getClass().getSimpleName(), "padlockdate is not a date: " + padlockdate);
            return 0;
        }
    }
}
