/*
 * Drives HomeActivity through Robolectric over Host's storage folder and checks what the user
 * sees. That covers root rows, storage details, scan-based category counts, opening files, list
 * style, sort order, the drawer and back stack, and pages opened by a local broadcast. setUp calls
 * newProcess so the cached storage measure and task manager are rebuilt for each test. The helpers
 * at the end reach what Ui does not: they advance the main looper clock, step the drawer's slide,
 * call the refresh listener by reflection, and walk the view tree for a list.
 */
package com.braratec.apps.finder.ui;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.braratec.apps.finder.Host;
import com.braratec.apps.finder.R;
import com.braratec.apps.finder.Ui;
import com.braratec.apps.finder.task.GlobalTaskManager;
import com.braratec.apps.lib.fss.TrashDataAccesser;
import com.braratec.apps.lib.icon.IconAccesser;
import com.braratec.apps.lib.manager.ResourceManager;
import com.braratec.apps.lib.storage.StorageDeviceManager;
import com.braratec.apps.lib.syscompat.model.FileStat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Start, browse, categories, open, style, sort, back and the open-explorer broadcast, driven
 * from HomeActivity on Host's storage folder.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    /**
     * The Home page rows in the order shown: the categories and one storage device, SD card_0.
     */
    private static final String ROOT_ROWS = "[APKs, Documents, Images, Music, SD card_0, Videos]";
    /**
     * Top level of Host's storage in name order, before app.apk or any other file is added.
     */
    private static final String SD_ROWS = "[DCIM, Documents, Music, readme.txt]";

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        newProcess();
    }

    /**
     * As in a new process: the storage (8 GiB here) is measured again and the background scan
     * starts afresh instead of serving what an earlier test kept in these process-wide singletons.
     */
    static void newProcess() throws Exception {
        // 2 << 20 is 2,097,152 blocks. At Robolectric's 4096-byte block that gives 8 GiB in total,
        // half of it free. The total shows as 8.0G on the storage row.
        ShadowStatFs.registerStats(Host.STORAGE, 2 << 20, 1 << 20, 1 << 20);
        for (Class<?> c : new Class<?>[] {GlobalTaskManager.class, StorageDeviceManager.class}) {
            // Clearing sInstance by reflection makes the next getInstance build a fresh singleton.
            Field instance = c.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @Test
    public void startLoadsResourcesAndEndsTheAdRetriesAfterSevenLoads() {
        HomeActivity a = Ui.home();
        assertFalse(drawer(a).isDrawerVisible(Gravity.LEFT));
        // One simulated second lets the retries logged under the Interstitial tag run to their
        // end.
        idle(1000);
        List<ShadowLog.LogItem> errors = ShadowLog.getLogsForTag("Interstitial");
        // Exactly seven entries, the last one "No Fill", show that the retries stop after the
        // seventh load.
        assertEquals(7, errors.size());
        assertEquals("No Fill", errors.get(6).msg);
        ResourceManager resources = ResourceManager.getInstance(a);
        // Both resource types must already be available once the activity has started, without a
        // browse first.
        assertTrue(resources.getResources(TrashDataAccesser.class).get()
                .isHeader("7abc412d129a4e454d333576e6980021"));
        assertNotNull(resources.getResources(IconAccesser.class).get());
    }

    @Test
    public void browseStorageShowsDetailsAndBackGoesUp() throws Exception {
        Calendar when = Calendar.getInstance();
        // Calendar months count from zero, which the MARCH constant hides. 5:06 is later printed
        // as 05:06 AM.
        when.set(2021, Calendar.MARCH, 4, 5, 6);
        new File(Host.STORAGE, "readme.txt").setLastModified(when.getTimeInMillis());
        // Copies a package archive from the build output in as app.apk, so its row can show an
        // icon taken from the archive.
        Files.copy(new File("target/resources.ap_").toPath(),
                new File(Host.STORAGE, "app.apk").toPath());
        HomeActivity a = Ui.home();
        assertEquals("8.0G", text(a, "SD card_0", R.id.size));

        Ui.tap(a, "SD card_0");
        assertEquals(a.getString(R.string.sd_card) + " 0", Ui.title(a));
        assertEquals("[DCIM, Documents, Music, app.apk, readme.txt]", Ui.rows(a).toString());
        assertEquals("2 items", text(a, "Documents", R.id.size));
        assertEquals("1 item", text(a, "Music", R.id.size));
        // readme.txt holds 6 bytes, shown with one decimal and a B unit.
        assertEquals("6.0B", text(a, "readme.txt", R.id.size));
        // Day, zero-padded month and year, then a zero-padded 12-hour time: March 4, 2021 at 5:06
        // gives 4/03/2021 05:06 AM.
        assertEquals("4/03/2021 05:06 AM", text(a, "readme.txt", R.id.time));
        // readme.txt keeps the placeholder resource icon. app.apk starts with the same icon, and
        // the test waits until a loaded one replaces it.
        int placeholder = shadowOf(icon(a, "readme.txt")).getCreatedFromResId();
        Ui.waitFor(() -> shadowOf(icon(a, "app.apk")).getCreatedFromResId() != placeholder);

        Ui.tap(a, "DCIM");
        assertEquals("DCIM", Ui.title(a));
        // photo.png's thumbnail is loaded in the background, so the test polls until a
        // 100-pixel-wide bitmap is set.
        Ui.waitFor(() -> icon(a, "photo.png") instanceof BitmapDrawable
                && icon(a, "photo.png").getIntrinsicWidth() == 100);

        // Each back press pops one folder level, restoring both the rows and the title.
        a.onBackPressed();
        assertEquals("[DCIM, Documents, Music, app.apk, readme.txt]", Ui.rows(a).toString());
        assertEquals(a.getString(R.string.sd_card) + " 0", Ui.title(a));
        a.onBackPressed();
        assertEquals(ROOT_ROWS, Ui.rows(a).toString());
        assertEquals("Home", Ui.title(a));
    }

    @Test
    public void categoriesCountScannedFilesAndListThem() {
        HomeActivity a = Ui.home();
        // Category counts fill in only after the scan, hence the wait. Documents counts three
        // because readme.txt is listed with notes.txt and report.txt, as the tapped page shows.
        Ui.waitFor(() -> "3 items".equals(text(a, "Documents", R.id.size)));
        assertEquals("1 item", text(a, "Images", R.id.size));
        assertEquals("1 item", text(a, "Music", R.id.size));
        // No sample file is a video, so the count is zero rather than missing.
        assertEquals("0 items", text(a, "Videos", R.id.size));

        Ui.tap(a, "Documents");
        assertEquals("Documents", Ui.title(a));
        assertEquals("[notes.txt, readme.txt, report.txt]", Ui.rows(a).toString());
    }

    /** init() and a register() before the first batch start one scan, heard once. */
    @Test
    public void initThenRegisterBeforeTheFirstBatchScanOnce() {
        final AtomicInteger files = new AtomicInteger();
        final AtomicInteger ends = new AtomicInteger();
        GlobalTaskManager.Receiver receiver = new GlobalTaskManager.Receiver() {
            public void onUpdate(List<FileStat> list) {
                files.addAndGet(list.size());
            }

            public void onUpdated() {
                ends.incrementAndGet();
            }

            public void onModified() {
            }
        };
        GlobalTaskManager tasks = GlobalTaskManager.getInstance(RuntimeEnvironment.getApplication());
        // init() starts the scan. A register() before the first batch must join that scan instead
        // of starting a second one.
        tasks.init();
        tasks.register(receiver);
        Ui.waitFor(() -> ends.get() > 0);
        // Settling after the first end notice lets any second batch or end arrive before the
        // counts are checked.
        Ui.settle();
        // The five sample files and a single end notice.
        assertEquals("5 files, 1 end", files + " files, " + ends + " end");
    }

    @Test
    public void tappingFileViewsItWithItsMimeType() {
        HomeActivity a = Ui.home();
        Ui.tap(a, "SD card_0");
        Ui.tap(a, "readme.txt");
        // Robolectric records the started intent instead of launching an activity.
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The type follows from the .txt extension.
        assertEquals("text/plain", view.getType());
        assertEquals(Uri.fromFile(new File(Host.STORAGE, "readme.txt")), view.getData());
    }

    @Test
    public void menuStyleTogglesGridAndListAndKeepsIt() {
        HomeActivity a = Ui.home();
        Ui.tap(a, "SD card_0");
        // Grid is the style before any change, stored as explorer.style 0.
        assertTrue(Ui.list(a).getLayoutManager() instanceof GridLayoutManager);

        menu(a, R.id.style);
        assertFalse(Ui.list(a).getLayoutManager() instanceof GridLayoutManager);
        // The choice is saved in the explorer.style preference. The getInt default is the opposite
        // of the expected value, so a missing key fails the assertion.
        assertEquals(1, a.getSharedPreferences("app.ui.global.pref", 0).getInt("explorer.style", 0));
        Ui.tap(a, "Documents");
        // Opening another folder keeps the chosen list style.
        assertFalse(Ui.list(a).getLayoutManager() instanceof GridLayoutManager);

        menu(a, R.id.style);
        assertTrue(Ui.list(a).getLayoutManager() instanceof GridLayoutManager);
        assertEquals(0, a.getSharedPreferences("app.ui.global.pref", 0).getInt("explorer.style", 1));
    }

    @Test
    public void pullMovesToTheNextSortOrderAndShowsItsName() throws Exception {
        HomeActivity a = Ui.home();
        Ui.tap(a, "SD card_0");
        assertEquals(SD_ROWS, Ui.rows(a).toString());

        // Each pull moves to the next sort order. By size, readme.txt comes first and Documents
        // last.
        pull(a);
        assertEquals("Sorted by size", ((TextView) a.findViewById(R.id.info)).getText().toString());
        assertEquals("[readme.txt, DCIM, Music, Documents]", Ui.rows(a).toString());
        idle(2000);
        // A second pull wraps the order back to name and restores the original rows.
        pull(a);
        assertEquals("Sorted by name", ((TextView) a.findViewById(R.id.info)).getText().toString());
        assertEquals(SD_ROWS, Ui.rows(a).toString());
    }

    @Test
    public void navigationIconAndBackFollowTheStack() {
        HomeActivity a = Ui.home();
        // With no folder page on top, the navigation icon opens the drawer.
        navigation(a).performClick();
        frames(a);
        assertTrue(drawer(a).isDrawerOpen(Gravity.LEFT));
        a.onBackPressed();
        frames(a);
        assertFalse(drawer(a).isDrawerVisible(Gravity.LEFT));
        // The back press only closed the drawer and showed no exit toast.
        assertEquals(0, ShadowToast.shownToastCount());

        Ui.tap(a, "SD card_0");
        // With a folder open, the navigation icon goes back to Home instead of opening the drawer.
        navigation(a).performClick();
        frames(a);
        assertEquals("Home", Ui.title(a));
        assertFalse(drawer(a).isDrawerVisible(Gravity.LEFT));

        a.onBackPressed();
        // At Home, the first back press only shows the exit toast and the activity keeps running.
        assertEquals(a.getString(R.string.press_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        // After one second the earlier press has expired, so the next press shows the toast again.
        // A further press right after it finishes the activity.
        idle(1000);
        a.onBackPressed();
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void openExplorerBroadcastOpensAPageOnTopAndBackReturns() {
        HomeActivity a = Ui.home();
        open(a, "file://" + new File(Host.STORAGE, "Documents"));
        assertEquals("Documents", Ui.title(a));
        assertEquals("[notes.txt, report.txt]", Ui.rows(a).toString());
        a.onBackPressed();
        assertEquals("Home", Ui.title(a));
        assertEquals(ROOT_ROWS, topRows(a));

        open(a, "scan://MUS");
        assertEquals("Music", Ui.title(a));
        assertEquals("[song.mp3]", Ui.rows(a).toString());
        a.onBackPressed();

        // With no path, the broadcast opens Home as a page of its own, one back-stack entry above
        // the root page.
        open(a, null);
        assertEquals(1, a.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals("Home", Ui.title(a));
        assertEquals(ROOT_ROWS, Ui.rows(a).toString());
        a.onBackPressed();
        Ui.settle();
        // Back pops that entry, leaving the root page showing the Home rows.
        assertEquals(0, a.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(ROOT_ROWS, topRows(a));
    }

    // ---- driver code beyond Ui ----

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs whatever falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the drawer's slide run: each frame advances the clock and scrolls the drawer. */
    private static void frames(HomeActivity a) {
        // Fifty frames of 20 ms give the slide one simulated second. computeScroll moves the
        // drawer one step each frame.
        for (int i = 0; i < 50; i++) {
            idle(20);
            drawer(a).computeScroll();
        }
    }

    private static DrawerLayout drawer(HomeActivity a) {
        return (DrawerLayout) a.findViewById(R.id.drawer);
    }

    private static View navigation(HomeActivity a) {
        Toolbar toolbar = (Toolbar) a.findViewById(R.id.toolbar1);
        // The navigation icon is taken as the first ImageButton among the toolbar's children.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("no navigation button");
    }

    private static void menu(HomeActivity a, int id) {
        Ui.settle();
        Toolbar toolbar = (Toolbar) a.findViewById(R.id.toolbar1);
        // Checks that the item is visible first, so the test never runs an action the user could
        // not reach.
        assertTrue(toolbar.getMenu().findItem(id).isVisible());
        // performIdentifierAction runs the item's handler as a tap on it would.
        toolbar.getMenu().performIdentifierAction(id, 0);
        Ui.settle();
    }

    private static String text(HomeActivity a, String row, int id) {
        return ((TextView) Ui.row(a, row).findViewById(id)).getText().toString();
    }

    private static Drawable icon(HomeActivity a, String row) {
        return ((ImageView) Ui.row(a, row).findViewById(R.id.pic)).getDrawable();
    }

    /**
     * A pull ends in the layout's own onRefresh call once its spinner animation ends; the spinner
     * is a view animation that Robolectric does not draw, so the registered listener is called.
     */
    private static void pull(HomeActivity a) throws Exception {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) Ui.list(a).getParent();
        // The listener field is private, so it is found by its type, and every OnRefreshListener
        // field is called.
        for (Field f : SwipeRefreshLayout.class.getDeclaredFields()) {
            if (f.getType() == SwipeRefreshLayout.OnRefreshListener.class) {
                f.setAccessible(true);
                ((SwipeRefreshLayout.OnRefreshListener) f.get(layout)).onRefresh();
            }
        }
        // 300 simulated milliseconds let the refresh apply before the rows are read.
        idle(300);
    }

    private static void open(HomeActivity a, String path) {
        Intent intent = new Intent("com.braratec.apps.finder.ACTION_OPEN_EXPLORER");
        if (path != null) {
            intent.putExtra("action.open.explorer.open.path", path);
        }
        // Sent through LocalBroadcastManager, so only receivers registered with it hear the
        // broadcast. Settling then lets the opened page lay out.
        LocalBroadcastManager.getInstance(a).sendBroadcast(intent);
        Ui.settle();
    }

    /**
     * Rows of the list drawn on top, found among the views. The root page is declared in the
     * layout: when the broadcast's page replaces it, the support library leaves its view on screen
     * and does not give it back to the fragment when back returns (getView() stays null), so
     * Ui.list, which asks the fragments, no longer finds the root page's list.
     */
    private static String topRows(HomeActivity a) {
        Ui.settle();
        List<RecyclerView> lists = new ArrayList<RecyclerView>();
        collect(a.findViewById(R.id.ha_workspace), lists);
        // collect adds lists in tree order, and later children draw above earlier ones, so the
        // last list found is the page on top.
        RecyclerView top = lists.get(lists.size() - 1);
        // Measures and lays out at 1080 by 4000 by hand, so the rows become child views that can
        // be read.
        top.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        top.layout(0, 0, 1080, 4000);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < top.getChildCount(); i++) {
            names.add(((TextView) top.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names.toString();
    }

    private static void collect(View v, List<RecyclerView> lists) {
        // Only lists that are shown count, and a list that is found is not searched further.
        if (v.getId() == R.id.ff_cardlist && v.isShown()) {
            lists.add((RecyclerView) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), lists);
            }
        }
    }
}
