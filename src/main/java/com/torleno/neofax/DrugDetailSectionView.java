/*
 * Draws a section header row: a chevron at the left, the section name to its right, and a red
 * exclamation icon after the name that stays hidden unless the section is a black box warning.
 * setExpanded sets the gray colours and picks the chevron. setDetail then sets the name, and for
 * black box sections it overrides those colours. Because views are recycled, each bind needs
 * setExpanded before setDetail: setExpanded restores the gray background that an earlier black box
 * row may have left, and setDetail reads the isExpanded flag it stores.
 */
package com.torleno.neofax;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.torleno.commonandroid.util.DeviceUtil;
import com.torleno.neofax.db.DrugDetail;

/**
 * Custom view to display a Drug detail section.
 */
public class DrugDetailSectionView extends RelativeLayout {
    static final float ICON_SIZE_DIP = 24;
    static final float MIN_VIEW_HEIGHT_DIP = 40;

    /**
     * Compared against the lowercased start of the section name, so "Black Box Warning" matches.
     */
    final static String BLACKBOX_WARNING = "black box";

    /**
     * Child ids that the RelativeLayout rules use to place the name and exclamation views relative
     * to their siblings.
     */
    static final int VIEW_ID_NAME = 100;
    static final int VIEW_ID_EXPANDED = 101;

    boolean isExpanded;

    private DeviceUtil deviceUtil = new DeviceUtil();
    private ImageView expandedView;
    private AppCompatTextView nameView;
    private ImageView exclamationView;

    /**
     * The colour pairs are inverses: with-child rows use white text on dark gray, and no-child
     * colours are gray text on white.
     */
    final int blackboxBackground = Color.argb(255, 30, 30, 30);
    final int blackboxTextColor = Color.argb(255, 255, 0, 0);
    final int hasChildBackground = Color.argb(255, 100, 100, 100);
    final int noChildBackground = Color.argb(255, 255, 255, 255);
    final int hasChildTextColor = noChildBackground;
    final int noChildTextColor = hasChildBackground;

    public DrugDetailSectionView(Context context) {
        super(context);
        LayoutParams params;
        // Converts the 40 dip minimum row height to pixels through DeviceUtil; the chevron and the
        // name both use this height.
        int viewHeight = (int)deviceUtil.convertDeviceIndependentToPhysical(context, MIN_VIEW_HEIGHT_DIP);

        params = new LayoutParams(LayoutParams.WRAP_CONTENT, viewHeight);
        this.expandedView = new ImageView(context);
        this.expandedView.setId(VIEW_ID_EXPANDED);

        params.addRule(ALIGN_PARENT_LEFT);
        params.addRule(CENTER_VERTICAL);
        this.addView(this.expandedView, params);

        this.nameView = new AppCompatTextView(context);
        this.nameView.setId(VIEW_ID_NAME);
        this.nameView.setTextColor(hasChildTextColor);
        this.nameView.setGravity(Gravity.CENTER_VERTICAL);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, viewHeight);
        params.addRule(RelativeLayout.RIGHT_OF, VIEW_ID_EXPANDED);
        params.addRule(CENTER_VERTICAL);
        this.addView(this.nameView, params);

        exclamationView = new ImageView(context);
        exclamationView.setImageResource(R.drawable.red_exclamation);
        // INVISIBLE rather than GONE keeps the icon's space in the layout, so rows keep the same
        // shape.
        exclamationView.setVisibility(View.INVISIBLE);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_VERTICAL);
        params.addRule(RIGHT_OF, VIEW_ID_NAME);
        this.addView(exclamationView, params);
    }

    public void setExpanded(Boolean expanded) {
        // Null, as used for flattened groups, and false both draw as collapsed.
        if(expanded == null || !expanded) {
            this.isExpanded = false;
            this.setBackgroundColor(hasChildBackground);
            this.nameView.setTextColor(hasChildTextColor);
            this.expandedView.setVisibility(View.VISIBLE);
            this.expandedView.setImageResource(R.drawable.chevron_right);
        } else {
            this.isExpanded = true;
            this.setBackgroundColor(hasChildBackground);
            this.nameView.setTextColor(hasChildTextColor);
            this.expandedView.setVisibility(View.VISIBLE);
            this.expandedView.setImageResource(R.drawable.chevron_down);
        }
    }

    public void setDetail(DrugDetail detail, boolean forceOpen) {
        this.nameView.setText(detail.getSectionName());

        // Reads the name back from the view and lowercases it, so the check ignores case.
        if(this.nameView.getText().toString().toLowerCase().startsWith(BLACKBOX_WARNING)) {
            setBackgroundColor(blackboxBackground);
            this.nameView.setTextColor(blackboxTextColor);
            exclamationView.setVisibility(View.VISIBLE);
            // A black box header always shows the red right chevron, whatever its expansion state.
            this.expandedView.setImageResource(R.drawable.red_chevron_right);
        } else {
            exclamationView.setVisibility(View.INVISIBLE);
            if(this.isExpanded) {
                this.expandedView.setImageResource(R.drawable.chevron_down);
            } else {
                this.expandedView.setImageResource(R.drawable.chevron_right);
            }
        }
    }
}
