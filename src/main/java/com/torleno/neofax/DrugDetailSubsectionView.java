/*
 * Draws one child row under a section: the subsection name at top left, a shortened monograph
 * below it in an AutoResizeTextView, and a blue chevron at the right, centred vertically. The
 * constructor chooses how many monograph characters to keep from the device width DeviceUtil
 * reports. setDetail fills the row and hides the name when it repeats the section header.
 */
package com.torleno.neofax;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.torleno.commonandroid.util.DeviceUtil;
import com.torleno.commonandroid.widget.AutoResizeTextView;
import com.torleno.neofax.db.DrugDetail;

/**
 * Custom view to display a Drug detail subsection.
 */
public class DrugDetailSubsectionView extends RelativeLayout {
    /**
     * Raw pixel value, used both as the monograph's minimum height and as its fixed layout height.
     */
    static final int MONO_HEIGHT = 75;
    static final int SMALL_SCREEN_MAX_MONO_LENGTH = 130;
    static final int LARGE_SCREEN_MAX_MONO_LENGTH = 250;

    static final String MONO_TRUNCATION_SUFFIX = "...";

    static final int VIEW_ID_NAME = 100;
    static final int VIEW_ID_MORE_VIEW = 101;

    int maxMonoLength = SMALL_SCREEN_MAX_MONO_LENGTH;
    AppCompatTextView nameView;
    AppCompatTextView monographView;
    ImageView moreView;

    public DrugDetailSubsectionView(Context context) {
        super(context);
        LayoutParams params;
        Log.i(getClass().getSimpleName(), String.format("physical size= %fin wide and %fin tall",
                new DeviceUtil().getPhysicalWidth(context), new DeviceUtil().getPhysicalHeight(context)));
        // A device wider than 4 (logged above as inches) allows 250 characters instead of 130.
        if(new DeviceUtil().getPhysicalWidth(context) > 4) {
            maxMonoLength = LARGE_SCREEN_MAX_MONO_LENGTH;
        }

        nameView = new AppCompatTextView(context);
        nameView.setId(VIEW_ID_NAME);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_LEFT);
        // Margins are raw pixels: the name is indented 20, and the monograph below it 40.
        params.setMargins(20, 0, 0, 0);
        addView(nameView, params);

        monographView = new AutoResizeTextView(context);
        monographView.setMinHeight(MONO_HEIGHT);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, MONO_HEIGHT);
        params.setMargins(40, 0, 0, 0);
        params.addRule(RelativeLayout.BELOW, VIEW_ID_NAME);
        params.addRule(ALIGN_PARENT_LEFT);
        // Ends the monograph left of the chevron so the text does not run under it.
        params.addRule(LEFT_OF, VIEW_ID_MORE_VIEW);
        addView(monographView, params);

        moreView = new ImageView(context);
        moreView.setId(VIEW_ID_MORE_VIEW);
        moreView.setImageResource(R.drawable.blue_chevron_right);
        moreView.setPadding(0, 0, 0, 0);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(ALIGN_PARENT_RIGHT);
        params.addRule(CENTER_VERTICAL);
        addView(moreView, params);

        this.setBackgroundColor(Color.argb(255, 220, 220, 220));
    }

    public void setDetail(DrugDetail detail) {
        nameView.setText(detail.getSubsectionName());
        // Hidden when it matches the section name, ignoring case, because the group header already
        // shows that text.
        if(detail.getSubsectionName().equalsIgnoreCase(detail.getSectionName())) {
            nameView.setVisibility(View.GONE);
        } else {
            nameView.setVisibility(View.VISIBLE);
        }
        String fullText = detail.getMonographText();
        String displayText = fullText;
        int length = fullText.length();
        // Example: a 300-character monograph with the 130 limit shows its first 130 characters
        // plus "...", 133 in all. Text at or under the limit is shown unchanged.
        if(length > maxMonoLength) {
            displayText = fullText.substring(0, maxMonoLength) +
                    MONO_TRUNCATION_SUFFIX;
        }
        monographView.setText(displayText);
    }
}
