package com.torleno.commonandroid.widget;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text view that shrinks its text size until the text fits its width, and its height when the
 * layout gives it one. It never grows the text beyond the size it was given.
 */
public class AutoResizeTextView extends AppCompatTextView {
    static final float MIN_TEXT_SIZE_SP = 8f;
    static final float STEP_PX = 1f;

    /** The size set by the caller, in pixels; shrinking starts from here. */
    float maxTextSize;
    boolean resizing;

    public AutoResizeTextView(Context context) {
        super(context);
        maxTextSize = getTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        if (!resizing) {
            maxTextSize = getTextSize();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        resizeText(right - left, bottom - top);
    }

    /**
     * Picks the largest size from maxTextSize down that fits. A new size asks for another layout
     * pass, which finds the same size and stops there.
     */
    void resizeText(int width, int height) {
        CharSequence text = getText();
        int availableWidth = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int availableHeight = height - getCompoundPaddingTop() - getCompoundPaddingBottom();
        if (text == null || text.length() == 0 || availableWidth <= 0) {
            return;
        }
        float minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
                getResources().getDisplayMetrics());
        TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSize;
        while (size > minTextSize && !fits(text, paint, size, availableWidth, availableHeight)) {
            size -= STEP_PX;
        }
        size = Math.max(size, minTextSize);
        if (size != getTextSize()) {
            resizing = true;
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            resizing = false;
        }
    }

    /**
     * Fits when no single word is wider than the width and, if the height is known, the wrapped
     * lines are no taller than it.
     */
    boolean fits(CharSequence text, TextPaint paint, float size, int width, int height) {
        paint.setTextSize(size);
        for (String word : text.toString().split("\\s+")) {
            if (paint.measureText(word) > width) {
                return false;
            }
        }
        if (height <= 0) {
            return true;
        }
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
        return layout.getHeight() <= height;
    }
}
