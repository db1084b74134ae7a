package com.torleno.commonandroid.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.widget.CompoundButton;

/**
 * One tab of a row of tabs: shows its label, white on blue while checked and grey on light grey
 * while not. A tap checks it, but never unchecks it; the owner unchecks the other tabs.
 */
public class TabToggleButton extends CompoundButton {
    static final int COLOR_CHECKED_BACKGROUND = Color.argb(255, 0, 94, 168);
    static final int COLOR_UNCHECKED_BACKGROUND = Color.argb(255, 225, 225, 225);
    static final int COLOR_CHECKED_TEXT = Color.WHITE;
    static final int COLOR_UNCHECKED_TEXT = Color.argb(255, 80, 80, 80);

    public TabToggleButton(Context context, String label, int id) {
        super(context);
        setId(id);
        setText(label);
        setGravity(Gravity.CENTER);
        setClickable(true);
        setButtonDrawable(null);

        int[] checked = new int[] { android.R.attr.state_checked };
        int[] other = new int[] {};

        StateListDrawable background = new StateListDrawable();
        background.addState(checked, new ColorDrawable(COLOR_CHECKED_BACKGROUND));
        background.addState(other, new ColorDrawable(COLOR_UNCHECKED_BACKGROUND));
        setBackground(background);

        setTextColor(new ColorStateList(new int[][] { checked, other },
                new int[] { COLOR_CHECKED_TEXT, COLOR_UNCHECKED_TEXT }));
    }

    /**
     * A tap on the tab that is already checked leaves it checked, as tabs do.
     */
    @Override
    public void toggle() {
        if (!isChecked()) {
            super.toggle();
        }
    }
}
