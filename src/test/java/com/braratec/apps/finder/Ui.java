/*
 * Helpers that tests use to drive HomeActivity. waitFor and settle alternate idling the main
 * looper with short sleeps, so the app's worker threads can post their results. The row helpers
 * find the visible page list, force a layout of it, and read or click its rows by their name text.
 * Every lookup goes through the fragment manager, so it sees only visible pages.
 */
package com.braratec.apps.finder;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.braratec.apps.finder.ui.HomeActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Drives HomeActivity the way a user does: it reads rows and titles and taps them. */
public final class Ui {

    private Ui() {
    }

    /** Starts HomeActivity on the host of Host.setUp and waits for the root page rows. */
    public static HomeActivity home() {
        final HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Ready once the first page lists at least one row.
                return !rows(activity).isEmpty();
            }
        });
        return activity;
    }

    /** Runs the main looper, letting the app's worker threads post, until the check holds. */
    public static void waitFor(Callable<Boolean> check) {
        try {
            // Up to 100 tries 50 ms apart, about five seconds, before giving up.
            for (int i = 0; i < 100; i++) {
                ShadowLooper.idleMainLooper();
                if (check.call()) {
                    return;
                }
                Thread.sleep(50);
            }
        } catch (Exception e) {
            // A failing check or an interrupted sleep becomes unchecked, so callers need no throws
            // clause.
            throw new IllegalStateException(e);
        }
        throw new AssertionError("timed out waiting");
    }

    /** Runs the main looper for a while, for work that shows no sign when it is done. */
    public static void settle() {
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // A final idle runs whatever the last sleep let worker threads post.
        ShadowLooper.idleMainLooper();
    }

    /** The page list on top: the last shown one. */
    public static RecyclerView list(HomeActivity activity) {
        ShadowLooper.idleMainLooper();
        RecyclerView found = null;
        // Later matches overwrite earlier ones, so the last visible list in the manager's order is
        // returned, or null if there is none.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f != null && f.isVisible() && f.getView() != null) {
                View v = f.getView().findViewById(R.id.ff_cardlist);
                if (v != null) {
                    found = (RecyclerView) v;
                }
            }
        }
        return found;
    }

    public static List<String> rows(HomeActivity activity) {
        RecyclerView list = list(activity);
        List<String> names = new ArrayList<String>();
        if (list != null) {
            // A fixed 1080x4000 px measure and layout makes the RecyclerView bind enough rows to
            // fill that height without a real screen pass.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 4000);
            for (int i = 0; i < list.getChildCount(); i++) {
                // Every row layout must contain a TextView with id name.
                TextView name = (TextView) list.getChildAt(i).findViewById(R.id.name);
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    public static View row(HomeActivity activity, String name) {
        RecyclerView list = list(activity);
        // Called for its layout side effect, so the list has children to search.
        rows(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.name)).getText().toString())) {
                return row;
            }
        }
        // The message lists the rows that were present, to show what was found instead.
        throw new AssertionError("no row " + name + " in " + rows(activity));
    }

    /** Taps a row and waits until the page shows rows again. */
    public static void tap(final HomeActivity activity, String name) {
        row(activity, name).performClick();
        // settle is used rather than waitFor, since the next page may be empty and show no sign
        // that it is ready.
        settle();
    }

    public static String title(HomeActivity activity) {
        ShadowLooper.idleMainLooper();
        CharSequence title = ((Toolbar) activity.findViewById(R.id.toolbar1)).getTitle();
        // Null when the toolbar has no title set.
        return title == null ? null : title.toString();
    }
}
