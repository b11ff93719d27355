/*
 * Drives the start and finish animations of RadarView under Robolectric and reads back the wiper,
 * its last child: visibility, rotation, alpha and clickability. A counter records calls to the
 * ring-invisible listener. A Ring built from a paint style alone is also drawn once into a bitmap.
 */
package com.braratec.apps.finder.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RadarViewTest {

    /**
     * Robolectric runs an animator to its end on the first frame and caps an endless one at
     * one repeat, so a spin shows as the wiper turned through 360 degrees.
     */
    @Test
    public void startShowsAndSpinsWiperFinishHidesAndStopsIt() {
        RadarView radar = new RadarView(RuntimeEnvironment.getApplication(), null);
        final int[] told = new int[1];
        radar.setRadarViewAnimationListener(new RadarView.RadarViewAnimationListener() {
            public void onRingInvisible() {
                told[0]++;
            }
        });
        View wiper = radar.getChildAt(radar.getChildCount() - 1);
        assertEquals(View.INVISIBLE, wiper.getVisibility());

        radar.startAnim();
        // startAnim calls onRingInvisible right away, once.
        assertEquals(1, told[0]);
        assertEquals(View.VISIBLE, wiper.getVisibility());
        // The view takes no clicks while it spins.
        assertFalse(radar.isClickable());
        ShadowLooper.idleMainLooper();
        assertEquals(360f, wiper.getRotation(), 0f);
        assertEquals(1f, wiper.getAlpha(), 0f);

        radar.startAnim();
        // A second start sets the rotation back to 0 before the new spin.
        assertEquals(0f, wiper.getRotation(), 0f);
        radar.finishAnim();
        ShadowLooper.idleMainLooper();
        assertEquals(View.INVISIBLE, wiper.getVisibility());
        assertEquals(0f, wiper.getRotation(), 0f);
        // Finishing hides the wiper, resets its rotation and makes the view clickable again.
        assertTrue(radar.isClickable());

        // A ring made with only a style has its paint too.
        Ring ring = new Ring(RuntimeEnvironment.getApplication(), Paint.Style.FILL);
        ring.setPaintColor(Color.RED);
        ring.layout(0, 0, 10, 10);
        // The draw only has to complete without throwing.
        ring.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
    }
}
