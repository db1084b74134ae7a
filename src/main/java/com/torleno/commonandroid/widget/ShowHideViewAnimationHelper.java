package com.torleno.commonandroid.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Fades a view out, lets the caller change it while it is hidden, and fades it back in.
 */
public class ShowHideViewAnimationHelper {
    static final long FADE_DURATION_MS = 150;

    /**
     * The Runnable runs on the UI thread once the view is fully transparent. It also runs when
     * the fade out is cancelled, so the caller's change is never lost.
     */
    public void startFadeOutThenInAnimation(final View view, final Runnable whileHidden) {
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(view, View.ALPHA, view.getAlpha(), 0f);
        fadeOut.setDuration(FADE_DURATION_MS);
        fadeOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                whileHidden.run();
                ObjectAnimator fadeIn = ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f);
                fadeIn.setDuration(FADE_DURATION_MS);
                fadeIn.start();
            }
        });
        fadeOut.start();
    }
}
