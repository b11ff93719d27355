/*
 * Converts density-independent sizes into whole pixel counts for views and animations.
 */
package com.braratec.apps.finder.utils;

import android.content.Context;

public final class UiUtils {

    /**
     * Converts dp to pixels with the display density, rounding; 66 dp at density 2.0 gives 132.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
}
