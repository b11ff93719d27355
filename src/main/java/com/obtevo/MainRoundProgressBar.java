/*
 * Single-arc form of RoundProgressBar. Each constructor changes only the R arc's colour, and
 * animTo forwards to animToR. The G arc stays at 0 unless it is set through the parent's methods.
 */
package com.obtevo;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Ring with one blue arc over a grey track, in percent of a full turn, starting at the top and
 * running clockwise: a RoundProgressBar that only uses its first arc.
 */
public class MainRoundProgressBar extends RoundProgressBar {
    private static final int COLOR_ARC = 0xFF2196F3;

    public MainRoundProgressBar(Context context) {
        super(context);
        // Assigned after super(), so it overrides the parent's field initializer.
        mColorR = COLOR_ARC;
    }

    public MainRoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mColorR = COLOR_ARC;
    }

    /**
     * Moves the arc from where it is to progress, starting after delay ms. A later call cancels
     * this one, whose listener is then not called.
     */
    public void animTo(int progress, int delay, ProcessAnimationListenerR listener) {
        animToR(progress, delay, listener);
    }
}
