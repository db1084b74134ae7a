/*
 * Builds one search-list row in code: a name text on the left and a fixed-size chevron on the
 * right of a RelativeLayout. Sizes given in dip are turned into pixels through DeviceUtil once, in
 * the constructor. setName only replaces the text, which is what lets the adapter reuse a row for
 * another item.
 */
package com.torleno.neofax;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.torleno.commonandroid.util.DeviceUtil;

/**
 * A row of the search lists: the name, with a chevron on the right.
 */
public class NeoFaxSummaryInfoView extends RelativeLayout {
    /**
     * Used as the name view's minimum height, so a one-line name still gets a row at least this
     * tall.
     */
    static final float MIN_VIEW_HEIGHT_DIP = 48;
    static final float ICON_SIZE_DIP = 24;

    /**
     * The name's LEFT_OF rule points at the chevron by this id, so the chevron gets its id before
     * that rule is added.
     */
    static final int VIEW_ID_NAME = 100;
    static final int VIEW_ID_MORE = 101;

    private AppCompatTextView nameView;

    public NeoFaxSummaryInfoView(Context context) {
        super(context);
        DeviceUtil deviceUtil = new DeviceUtil();
        int viewHeight = (int) deviceUtil.convertDeviceIndependentToPhysical(context, MIN_VIEW_HEIGHT_DIP);
        int iconSize = (int) deviceUtil.convertDeviceIndependentToPhysical(context, ICON_SIZE_DIP);
        LayoutParams params;

        ImageView moreView = new ImageView(context);
        moreView.setId(VIEW_ID_MORE);
        moreView.setImageResource(R.drawable.chevron_right);
        params = new LayoutParams(iconSize, iconSize);
        params.addRule(ALIGN_PARENT_RIGHT);
        params.addRule(CENTER_VERTICAL);
        addView(moreView, params);

        nameView = new AppCompatTextView(context);
        nameView.setId(VIEW_ID_NAME);
        nameView.setTextSize(18);
        nameView.setGravity(Gravity.CENTER_VERTICAL);
        nameView.setMinHeight(viewHeight);
        // This padding is raw pixels, unlike the converted sizes above.
        nameView.setPadding(20, 0, 20, 0);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_LEFT);
        // Keeps long names from running under the chevron.
        params.addRule(LEFT_OF, VIEW_ID_MORE);
        params.addRule(CENTER_VERTICAL);
        addView(nameView, params);
    }

    public void setName(String name) {
        nameView.setText(name);
    }
}
