package com.torleno.commonandroid.activity;

import android.app.Activity;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torleno.commonandroid.util.DeviceUtil;

/**
 * Builds the header row shared by the access screens: one logo at the left edge and one at the
 * right edge, on the top of the given layout.
 */
public class LogoHeaderCreator {
    static final float HEADER_HEIGHT_DIP = 48f;
    static final int LOGO_MARGIN = 10;

    /**
     * The row gets the given id, so the caller can place its other views BELOW it.
     */
    public void addHeader(Activity activity, RelativeLayout parent, int id, int leftRes, int rightRes) {
        int headerHeight = (int) new DeviceUtil().convertDeviceIndependentToPhysical(activity, HEADER_HEIGHT_DIP);

        RelativeLayout header = new RelativeLayout(activity);
        header.setId(id);
        header.setBackgroundColor(Color.argb(255, 255, 255, 255));

        ImageView leftLogo = new ImageView(activity);
        leftLogo.setImageResource(leftRes);
        leftLogo.setAdjustViewBounds(true);
        leftLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(LOGO_MARGIN, LOGO_MARGIN, LOGO_MARGIN, LOGO_MARGIN);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        header.addView(leftLogo, params);

        ImageView rightLogo = new ImageView(activity);
        rightLogo.setImageResource(rightRes);
        rightLogo.setAdjustViewBounds(true);
        rightLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(LOGO_MARGIN, LOGO_MARGIN, LOGO_MARGIN, LOGO_MARGIN);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        header.addView(rightLogo, params);

        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, headerHeight);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        parent.addView(header, params);
    }
}
