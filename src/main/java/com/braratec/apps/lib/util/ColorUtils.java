/*
 * Linear interpolation between two ARGB ints, for example to fade a colour as a fraction goes from
 * 0 to 1.
 */
package com.braratec.apps.lib.util;

public final class ColorUtils {

    /**
     * Blends two ARGB colours channel by channel; fraction 0 gives from and 1 gives to.
     */
    public static int caculateColor(int from, int to, float fraction) {
        // ">>>" keeps alpha within 0..255, and the other channels are masked after ">>", so the
        // sign bit never leaks in.
        int a = blend((from >>> 24) & 0xff, (to >>> 24) & 0xff, fraction);
        int r = blend((from >> 16) & 0xff, (to >> 16) & 0xff, fraction);
        int g = blend((from >> 8) & 0xff, (to >> 8) & 0xff, fraction);
        int b = blend(from & 0xff, to & 0xff, fraction);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    private static int blend(int from, int to, float fraction) {
        // Adding 0.5 rounds the result: blending 0 to 255 at 0.5 gives 128.
        return (int) (from + (to - from) * fraction + 0.5f);
    }
}
