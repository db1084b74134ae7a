package com.torleno.commonandroid.util;

import android.content.Context;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Device id and sizes from the display metrics.
 */
public class DeviceUtil {

    /**
     * The device's ANDROID_ID; it keys the cryptor and the content database.
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Pixels for a size in dp on this screen.
     */
    public float convertDeviceIndependentToPhysical(Context context, float dip) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, metrics(context));
    }

    /**
     * Display height in pixels.
     */
    public int getDisplayHeight(Context context) {
        return metrics(context).heightPixels;
    }

    /**
     * Display width in inches.
     */
    public float getPhysicalWidth(Context context) {
        DisplayMetrics metrics = metrics(context);
        return metrics.widthPixels / metrics.xdpi;
    }

    /**
     * Display height in inches.
     */
    public float getPhysicalHeight(Context context) {
        DisplayMetrics metrics = metrics(context);
        return metrics.heightPixels / metrics.ydpi;
    }

    DisplayMetrics metrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }
}
