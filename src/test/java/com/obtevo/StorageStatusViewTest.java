/*
 * Checks under Robolectric that the two storage views turn byte counts into size labels and draw
 * their rings to the matching share. Each view is laid out 480 pixels wide by layout and then fed
 * values. The labels are read back through texts, and pixel gives the colour at an angle of a
 * ring. Animated updates need the main looper advanced before pixel samples them.
 */
package com.obtevo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.braratec.apps.finder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

/**
 * Native graphics mode makes ring.draw paint real pixels, which pixel reads back. The runner also
 * supplies the application and the main looper that the test advances.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StorageStatusViewTest {
    /**
     * One gibibyte, 2^30 bytes, which the views label 1GB, so units step by 1024.
     */
    private static final long GB = 1L << 30;
    /**
     * Colour the rings show wherever no arc covers them.
     */
    private static final int TRACK = 0xFFE0E0E0;

    /** Sizes in readable units, percentages on the bar and on the drawn rings. */
    @Test
    public void statusViewsShowSizesAndRingsReachThePercentages() {
        Context context = RuntimeEnvironment.getApplication();
        StorageStatusView status = new StorageStatusView(context);
        layout(status);
        // The rings are sampled with no looper time after this call, so with false they are
        // expected at their final shares at once. disk_used reads data plus system over the whole:
        // 2 + 1 = 3GB of 2 + 1 + 5 = 8GB.
        status.setValues(2 * GB, GB, 5 * GB, false);
        assertEquals("2GB 1GB 5GB 3GB/8GB", texts(status, R.id.data_used_value,
                R.id.sys_used_value, R.id.free_used_value, R.id.disk_used));
        // 3 of 8 is 37.5 % and the bar expects 37, so the share is cut down, not rounded.
        assertEquals(37, ((ProgressBar) status.findViewById(R.id.pro_bar_hor)).getProgress());
        View ring = status.findViewById(R.id.pro_bar);
        // Data 25 % (0-90 degrees), system 12 % (90-133), the rest is track.
        assertEquals(0xFFF25F5C, pixel(ring, 80));
        assertEquals(0xFF4CAF50, pixel(ring, 125));
        assertEquals(TRACK, pixel(ring, 140));

        // 1536 bytes reads 1.5KB, so this view keeps one decimal, and the total 1536 + 1024 + 1536
        // = 4096 reads 4KB. With true the arcs animate, hence the 2.5 seconds of looper time
        // before sampling.
        status.setValues(1536, 1024, 1536, true);
        assertEquals("1.5KB 1KB 1.5KB 2.5KB/4KB", texts(status, R.id.data_used_value,
                R.id.sys_used_value, R.id.free_used_value, R.id.disk_used));
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        // The data arc grows to 37 % (133 degrees), then the system arc to 25 % after it.
        assertEquals(0xFFF25F5C, pixel(ring, 125));
        assertEquals(0xFF4CAF50, pixel(ring, 215));
        assertEquals(TRACK, pixel(ring, 230));

        MainStorageStatusView main = new MainStorageStatusView(context);
        layout(main);
        // Arguments here are total, used and free. 3 of 8 is 37.5 %, roughly 135 degrees, so 125
        // lies on the arc and 140 past it.
        main.setValue(8 * GB, 3 * GB, 5 * GB);
        assertEquals("8GB Used:3GB Free:5GB", texts(main, R.id.total, R.id.used, R.id.free));
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        View arc = main.findViewById(R.id.progress_bar);
        assertEquals(0xFF2196F3, pixel(arc, 125));
        assertEquals(TRACK, pixel(arc, 140));
        // Total 3145728 with 1536 used. This view drops fractions, so 1536 bytes reads 1KB and
        // 3144192 bytes, just under 3MB, reads 2MB. The used share is about 0.05 %, too little for
        // the arc to reach 125 degrees.
        main.setValue(3L << 20, 1536, (3L << 20) - 1536);
        assertEquals("3MB Used:1KB Free:2MB", texts(main, R.id.total, R.id.used, R.id.free));
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertEquals(TRACK, pixel(arc, 125));
    }

    private static void layout(View view) {
        // Exact width with free height lets the view take its natural height. Without a layout,
        // width and height stay 0 and Bitmap.createBitmap in pixel would throw.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, 480, view.getMeasuredHeight());
    }

    private static String texts(View view, int... ids) {
        StringBuilder s = new StringBuilder();
        for (int id : ids) {
            // Joins the texts with single spaces so each check is one string compare.
            s.append(s.length() == 0 ? "" : " ")
                    .append(((TextView) view.findViewById(id)).getText());
        }
        return s.toString();
    }

    /** The colour in the middle of the ring's stroke, degrees clockwise from the top. */
    private static int pixel(View ring, double degrees) {
        // The view is drawn afresh on every call, so each sample sees the current animation state.
        Bitmap bitmap = Bitmap.createBitmap(ring.getWidth(), ring.getHeight(),
                Bitmap.Config.ARGB_8888);
        ring.draw(new Canvas(bitmap));
        double size = Math.min(ring.getWidth(), ring.getHeight());
        // The sample radius is 45 % of the smaller side. For example, a 200 by 200 ring gives r =
        // 100 - 10 = 90, and 90 degrees then samples (190, 100).
        double r = size / 2 - size / 20;
        double a = Math.toRadians(degrees);
        // Screen y grows downward, so sin gives the x offset and minus cos the y offset, putting 0
        // degrees straight up with angles running clockwise.
        return bitmap.getPixel((int) Math.round(ring.getWidth() / 2.0 + r * Math.sin(a)),
                (int) Math.round(ring.getHeight() / 2.0 - r * Math.cos(a)));
    }
}
