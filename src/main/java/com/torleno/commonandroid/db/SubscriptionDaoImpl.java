/*
 * Stores a SubscriptionDetails as six encrypted string preferences and reads them back into a new
 * SubscriptionDetails. persistSubscription turns each field into text (dates as epoch
 * milliseconds, flags as "true" or "false"), encrypts it through persistValue and writes every
 * change in one commit. fetchSubscription decrypts each key through fetchValue and converts the
 * text back. Both methods open the preferences from context and prefsName on each call, so the
 * same name and a cryptor with the same key must be used for reading as for writing.
 */
package com.torleno.commonandroid.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.torleno.commonandroid.util.AESCryptor;

import java.util.Date;

/**
 * Keeps the subscription encrypted in preferences named by setPreferencesName, one entry per
 * field; context, prefsName and cryptor must be set before use.
 */
public class SubscriptionDaoImpl implements SubscriptionDao {

    /**
     * Each key holds Base64 of a random IV plus cipher text, so the same value is stored
     * differently on every write.
     */
    static final String KEY_USERNAME = "subscription_username";
    static final String KEY_PASSWORD = "subscription_password";
    static final String KEY_START_DATE = "subscription_start_date";
    static final String KEY_END_DATE = "subscription_end_date";
    static final String KEY_EXPIRED = "subscription_expired";
    static final String KEY_ACTIVATED = "subscription_activated";

    String prefsName;
    /**
     * Its key is derived from salt, package name and device id; entries written under another key
     * fail to decrypt here and read as null.
     */
    AESCryptor cryptor;
    Context context;

    public void setPreferencesName(String prefsName) {
        this.prefsName = prefsName;
    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    public void setCryptor(AESCryptor cryptor) {
        this.cryptor = cryptor;
    }

    /**
     * Never null: fields that are not stored, or that fail to decrypt, stay empty.
     */
    @Override
    public SubscriptionDetails fetchSubscription() {
        SharedPreferences sPrefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        SubscriptionDetails details = new SubscriptionDetails();
        details.setUsername(fetchValue(sPrefs, KEY_USERNAME));
        details.setPassword(fetchValue(sPrefs, KEY_PASSWORD));
        // A missing date stays null; otherwise the stored milliseconds, e.g. "1669766400000",
        // become a Date again.
        details.setStartDate(toDate(fetchValue(sPrefs, KEY_START_DATE)));
        details.setEndDate(toDate(fetchValue(sPrefs, KEY_END_DATE)));
        // Boolean.parseBoolean gives false for null, so a missing or undecryptable flag reads as
        // false.
        details.setExpired(Boolean.parseBoolean(fetchValue(sPrefs, KEY_EXPIRED)));
        details.setActivated(Boolean.parseBoolean(fetchValue(sPrefs, KEY_ACTIVATED)));
        return details;
    }

    /**
     * A null subscription, or a null field, removes the stored entries.
     */
    @Override
    public void persistSubscription(SubscriptionDetails details) {
        SharedPreferences.Editor editor =
            context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();

        // Removes exactly the six keys that the else branch writes, leaving nothing of an old
        // subscription behind.
        if (details == null) {
            editor.remove(KEY_USERNAME);
            editor.remove(KEY_PASSWORD);
            editor.remove(KEY_START_DATE);
            editor.remove(KEY_END_DATE);
            editor.remove(KEY_EXPIRED);
            editor.remove(KEY_ACTIVATED);
        } else {
            persistValue(editor, KEY_USERNAME, details.getUsername());
            persistValue(editor, KEY_PASSWORD, details.getPassword());
            persistValue(editor, KEY_START_DATE, fromDate(details.getStartDate()));
            persistValue(editor, KEY_END_DATE, fromDate(details.getEndDate()));
            // String.valueOf of a boolean is never null, so both flags are always written, unlike
            // the string and date fields.
            persistValue(editor, KEY_EXPIRED, String.valueOf(details.isExpired()));
            persistValue(editor, KEY_ACTIVATED, String.valueOf(details.hasBeenActivated()));
        }
        // commit applies every removal and put from this call together and blocks until they are
        // written.
        editor.commit();
    }

    /**
     * Returns null both for an absent key and for text the cryptor rejects; only the key name is
     * logged, never the value.
     */
    String fetchValue(SharedPreferences sPrefs, String key) {
        String stored = sPrefs.getString(key, null);
        if (stored == null) {
            return null;
        }
        try {
            return cryptor.decrypt(stored);
        } catch (AESCryptor.CryptorException e) {
            Log.i(getClass().getSimpleName(), "cryptor exception for " + key);
            return null;
        }
    }

    /**
     * A null value removes the key instead of being encrypted.
     */
    void persistValue(SharedPreferences.Editor editor, String key, String value) {
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, cryptor.encrypt(value));
        }
    }

    static Date toDate(String millis) {
        return millis == null ? null : new Date(Long.parseLong(millis));
    }

    /**
     * The inverse of toDate: a Date becomes its getTime() in decimal text.
     */
    static String fromDate(Date date) {
        return date == null ? null : String.valueOf(date.getTime());
    }
}
