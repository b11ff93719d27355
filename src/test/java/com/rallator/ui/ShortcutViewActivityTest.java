/*
 * Drives the shortcut screen end to end under Robolectric. It installs 17 launcher apps, builds
 * the activity and checks the split into 16-item grid pages, the page dots and the info line. It
 * then checks the three sort orders a pull gesture cycles through, launching on item click, and
 * reloading after a package is removed. waitFor polls until loading has ended and the info line
 * reads a given text. page finds a grid by how many apps it holds, so the checks rely on pages of
 * different sizes.
 */
package com.rallator.ui;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.braratec.apps.finder.Host;
import com.braratec.apps.finder.R;
import com.braratec.apps.finder.Screens;
import com.braratec.apps.finder.Ui;
import com.rallator.bean.AppInfo;
import com.widget.PullToRefreshViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShortcutViewActivityTest {
    /**
     * Set once the activity is built; every helper looks its views up through it, so they can run
     * only after that.
     */
    private ShortcutViewActivity activity;

    /** 17 apps plus the finder itself make pages of 16 and 2. */
    @Test
    public void pagesDotsRangeSortsLaunchAndReloadOnRemoval() throws Exception {
        Host.setUp();
        String labels = "Alpha Bravo Charlie Delta Echo Foxtrot Golf Hotel India Juliet Kilo Lima "
                + "Mike November Oscar Papa Quebec";
        int i = 0;
        for (String label : labels.split(" ")) {
            // Packages run against the labels: Alpha is org.nato.q, Quebec org.nato.a.
            Screens.installLauncherApp("org.nato." + (char) ('q' - i++), label);
        }
        // setup runs the activity through create, start and resume, so the views exist, but
        // loading may still be under way, hence waitFor.
        activity = Robolectric.buildActivity(ShortcutViewActivity.class).setup().get();
        // The info line gives the initials of the first and last label on the page in view, as "P
        // --> Q" for the second page confirms.
        waitFor("A --> O");
        // The grid's parent is the ViewPager itself. With two pages and the default off-screen
        // limit of one, both grids stay attached, so page can find either.
        ViewPager pager = ((ViewPager) page(16).getParent());
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(4, page(16).getNumColumns());
        assertEquals("Alpha", ((TextView) page(16).getChildAt(0)
                .findViewById(R.id.shortcut_label)).getText().toString());
        // The 18 apps split 16 + 2, and in label order Papa and Quebec are the last two.
        assertEquals("Papa Quebec", labels(page(2)));
        assertDots(0);
        pager.setCurrentItem(1);
        assertDots(1);
        assertEquals("P --> Q", info());
        pager.setCurrentItem(0);
        assertDots(0);

        // The first pull switches to package order. com.braratec.apps.finder sorts before every
        // org. name, org.nato.a to org.nato.o fill the rest of page one, and org.nato.p and
        // org.nato.q, which are Bravo and Alpha, land on page two.
        pull();
        assertEquals("com.braratec.apps.finder --> org.nato.o", info());
        assertEquals("Bravo Alpha", labels(page(2)));
        // The second pull switches to colour order, where the text line gives way to a gradient
        // strip.
        pull();
        View colorInfo = activity.findViewById(R.id.color_info);
        assertEquals(View.VISIBLE, colorInfo.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.text_info).getVisibility());
        List<AppInfo> apps = apps(page(16));
        apps.addAll(apps(page(2)));
        // Colours must never decrease across both pages, read in page order.
        for (i = 1; i < apps.size(); i++) {
            assertTrue(apps.get(i - 1).iconColor <= apps.get(i).iconColor);
        }
        // The strip runs from the first page's first colour to its last, at index 15.
        assertArrayEquals(new int[] {apps.get(0).iconColor, apps.get(15).iconColor},
                ((GradientDrawable) colorInfo.getBackground()).getColors());
        // A third pull returns to label order, so the modes cycle in threes.
        pull();
        assertEquals("A --> O", info());

        // In label order, position 1 of the two-item page is Quebec, whose package is org.nato.a,
        // so the launched intent must name that package.
        page(2).performItemClick(null, 1, 1);
        Intent launched = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("org.nato.a", launched.getComponent().getPackageName());

        // The package leaves the package manager before the broadcast, so the reload no longer
        // lists Alpha. Bravo to Papa plus the finder fill page one, and Quebec is left alone on a
        // page of one.
        shadowOf(activity.getPackageManager()).removePackage("org.nato.q");
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED,
                Uri.parse("package:org.nato.q")));
        waitFor("B --> P");
        assertEquals("Quebec", labels(page(1)));

        // A removal seen from the last page that drops that page shows the first one.
        pager.setCurrentItem(1);
        // With Bravo also gone, 16 apps remain and fit one page running Charlie to Quebec.
        shadowOf(activity.getPackageManager()).removePackage("org.nato.p");
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED,
                Uri.parse("package:org.nato.p")));
        waitFor("C --> Q");
        assertEquals(1, pager.getAdapter().getCount());
    }

    private void waitFor(final String info) {
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Both must hold: a gone loading view shows the load has finished, and the info
                // text pins which content it produced.
                return activity.findViewById(R.id.loading_view).getVisibility() == View.GONE
                        && info.equals(info());
            }
        });
    }

    /** Drags the pager sideways from its start past the pull header and lets go. */
    private void pull() {
        View ptr = activity.findViewById(R.id.view_pager);
        float y = ptr.getHeight() / 2f;
        // Down at x 10, then a move every 20 pixels up to the full width at half height, so the
        // drag runs rightward across the pager. A 480-wide pager, for example, gets 23 moves from
        // 30 to 470. The test returns to page 0 before pulling.
        ptr.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int x = 30; x <= ptr.getWidth(); x += 20) {
            ptr.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        ptr.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, ptr.getWidth(), y, 0));
        Ui.settle();
    }

    /** The grid page holding count apps. */
    private GridView page(int count) {
        // getRefreshableView gives the ViewPager inside the pull wrapper, and its children are the
        // grid pages.
        ViewGroup pager = ((PullToRefreshViewPager) activity.findViewById(R.id.view_pager))
                .getRefreshableView();
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Matching on item count needs pages of distinct sizes. With two equal pages this
            // returns the first attached child, which need not be the first page.
            if (((GridView) pager.getChildAt(i)).getAdapter().getCount() == count) {
                return (GridView) pager.getChildAt(i);
            }
        }
        // No attached grid of that size fails the test at once instead of handing back null.
        throw new AssertionError("no page of " + count);
    }

    private static List<AppInfo> apps(GridView grid) {
        List<AppInfo> apps = new ArrayList<AppInfo>();
        // Reads the adapter, so this is the page's data order whether or not each cell is on
        // screen.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            apps.add((AppInfo) grid.getAdapter().getItem(i));
        }
        return apps;
    }

    private static String labels(GridView grid) {
        StringBuilder labels = new StringBuilder();
        for (AppInfo app : apps(grid)) {
            labels.append(labels.length() == 0 ? "" : " ").append(app.label);
        }
        return labels.toString();
    }

    private String info() {
        return ((TextView) activity.findViewById(R.id.text_info)).getText().toString();
    }

    private void assertDots(int selected) {
        ViewGroup dots = (ViewGroup) activity.findViewById(R.id.bottom_layout);
        // Exactly two dots, one for each page the pager holds here.
        assertEquals(2, dots.getChildCount());
        for (int i = 0; i < 2; i++) {
            // Robolectric's shadow records which resource made each drawable, so the selected dot
            // is told apart by resource id, not by pixels.
            assertEquals(i == selected ? R.drawable.doc_selected : R.drawable.doc_normal,
                    shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId());
        }
    }
}
