package com.torleno.commonandroid.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.Button;

import com.torleno.commonandroid.util.DeviceUtil;

/**
 * The app's standard button: white text on a blue rounded background that turns darker while
 * pressed. Size and position are left to the caller's layout params.
 */
public class TorlenoBlueButton extends Button {
    static final int COLOR_BLUE = Color.argb(255, 0, 94, 168);
    static final int COLOR_BLUE_PRESSED = Color.argb(255, 0, 62, 112);

    public TorlenoBlueButton(Context context) {
        super(context);
        DeviceUtil deviceUtil = new DeviceUtil();
        float radius = deviceUtil.convertDeviceIndependentToPhysical(context, 4f);
        int padding = (int) deviceUtil.convertDeviceIndependentToPhysical(context, 12f);

        StateListDrawable background = new StateListDrawable();
        background.addState(new int[] { android.R.attr.state_pressed }, roundedRect(COLOR_BLUE_PRESSED, radius));
        background.addState(new int[] {}, roundedRect(COLOR_BLUE, radius));
        setBackground(background);

        setTextColor(Color.WHITE);
        // Labels are sentences such as "Forgot Password?  Click here", so they keep their case.
        setAllCaps(false);
        setPadding(padding, 0, padding, 0);
    }

    static GradientDrawable roundedRect(int color, float radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        return drawable;
    }
}
