/*
 * Drives HomeActivity through its toolbar menu and drawer items: the filter screen, the new-folder
 * screen, the language dialog and the about dialog. Each test starts from Host.setUp storage and a
 * cleared LocaleManager instance, and opens the storage root with open. It then reads titles,
 * visible rows, toasts and toolbar colors. The helpers wrap each tap with looper idling and
 * Ui.settle, so posted UI work has run before every check.
 */
package com.braratec.apps.finder.ui;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.braratec.apps.finder.Host;
import com.braratec.apps.finder.R;
import com.braratec.apps.finder.Ui;
import com.braratec.apps.finder.service.LocaleManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Filter, new folder, language and about, driven from HomeActivity. */
@RunWith(RobolectricTestRunner.class)
public class FilterFolderLanguageTest {

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        // A process starts without it; statics outlive Robolectric's per-test application.
        ReflectionHelpers.setStaticField(LocaleManager.class, "sInstance", null);
    }

    @Test
    public void filterKeepsRowsMatchingAnyPickUntilBack() throws Exception {
        Host.write("big.bin", new String(new char[3000]));
        Host.write("small.dat", new String(new char[100]));
        HomeActivity a = Ui.home();
        // Opening SD card_0 waits until big.bin is listed, so the filter screen below sees the
        // written files.
        open(a, "SD card_0", "big.bin");
        menu(a, R.id.filter);
        assertEquals("Filtered", Ui.title(a));
        RecyclerView chars = (RecyclerView) a.findViewById(R.id.filter_chars);
        RecyclerView exts = (RecyclerView) a.findViewById(R.id.filter_exts);
        // The storage holds big.bin, DCIM, Documents, Music, readme.txt and small.dat, hence these
        // letters and extensions; texts lays each list out before reading it.
        assertEquals("[B, D, M, R, S]", texts(chars).toString());
        assertEquals("[.bin, .dat, .txt]", texts(exts).toString());
        // Picks M, the third letter.
        chars.getChildAt(2).performClick();
        // A selected row's view, reused for another letter, drops the highlight.
        RecyclerView.ViewHolder picked = chars.getChildViewHolder(chars.getChildAt(2));
        // Rebinds the holder of the M row at position 3, the letter R, which is not picked.
        chars.getAdapter().bindViewHolder(picked, 3);
        assertEquals(a.getResources().getColor(R.color.item_bg),
                ((ColorDrawable) picked.itemView.getBackground()).getColor());
        // Picks .txt, the third extension.
        exts.getChildAt(2).performClick();
        ((EditText) a.findViewById(R.id.filter_size)).setText("2"); // KB
        // 2 KB is 2048 bytes: big.bin at 3000 passes, small.dat at 100 does not.
        a.findViewById(R.id.done).performClick();
        Ui.settle();
        // M keeps Music, .txt keeps readme.txt and the size keeps big.bin; DCIM, Documents and
        // small.dat match none.
        assertEquals("[Music, big.bin, readme.txt]", Ui.rows(a).toString());
        assertEquals("Filtered", Ui.title(a));
        // The toolbar color changes over time, so the looper is advanced one second before the
        // color is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0xFF567856, ((ColorDrawable) toolbar(a).getBackground()).getColor());

        // Back leaves filter mode and lists every row again, with the storage title and the normal
        // bar color.
        a.onBackPressed();
        Ui.settle();
        assertEquals("[DCIM, Documents, Music, big.bin, readme.txt, small.dat]", Ui.rows(a).toString());
        assertEquals("SD card 0", Ui.title(a));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(a.getResources().getColor(R.color.actionbar_bg),
                ((ColorDrawable) toolbar(a).getBackground()).getColor());
    }

    @Test
    public void newFolderRefusesBadNamesThenCreatesAndLists() {
        HomeActivity a = Ui.home();
        open(a, "SD card_0", "readme.txt");
        menu(a, R.id.create);
        assertEquals("New folder", Ui.title(a));
        // The storage entries are counted now so the checks below can show that the refused names
        // created nothing.
        List<String> before = Arrays.asList(Host.STORAGE.list());
        String[][] refused = {{"", "Please enter a folder name"},
                {"a/b", "A folder name cannot contain \"/\""},
                {"Music", "A folder with this name already exists"}};
        // Each refused name shows its toast and leaves the name screen open for another try.
        for (String[] r : refused) {
            name(a, r[0]);
            assertEquals(r[1], ShadowToast.getTextOfLatestToast());
            assertNotNull("still asking after " + r[0], a.findViewById(R.id.name_et));
        }
        assertEquals(before.size(), Host.STORAGE.list().length);
        // a/b must not have created a folder a either.
        assertFalse(new File(Host.STORAGE, "a").exists());

        name(a, "Photos");
        assertEquals("Folder created", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(Host.STORAGE, "Photos").isDirectory());
        // After success the name screen closes and the listing refreshes asynchronously, so the
        // test waits for the new row.
        assertNull(a.findViewById(R.id.name_et));
        waitForRow(a, "Photos");
        assertEquals("[DCIM, Documents, Music, Photos, readme.txt]", Ui.rows(a).toString());
        assertEquals("SD card 0", Ui.title(a));
    }

    @Test
    public void languageChoiceRelabelsDrawerTitleListAndOpenScreen() {
        HomeActivity a = Ui.home();
        // Choice 1 is 中文繁體 in the offered order; OK closes the dialog.
        Dialog d = language(a, 1);
        assertFalse(d.isShowing());
        assertEquals("語言已變更", ShadowToast.getTextOfLatestToast());
        assertEquals("語言", text(a, R.id.lan));
        assertEquals("關於", text(a, R.id.abt));
        assertEquals("首頁", Ui.title(a));
        // The category rows reload under new labels, so the test waits for one of them.
        waitForRow(a, "圖片");
        assertEquals("[SD卡_0, 圖片, 安裝包, 影片, 文件, 音樂]", Ui.rows(a).toString());

        // A screen on top relabels through BaseFragment; auto takes the device's en-US.
        open(a, "SD卡_0", "readme.txt");
        menu(a, R.id.create);
        assertEquals("新增資料夾", Ui.title(a));
        // Choice 3 is the auto entry.
        language(a, 3);
        assertEquals("Language changed", ShadowToast.getTextOfLatestToast());
        assertEquals("Language", text(a, R.id.lan));
        assertEquals("New folder", Ui.title(a));
        assertEquals("Done", text(a, R.id.done));
        assertEquals("Folder name", ((EditText) a.findViewById(R.id.name_et)).getHint().toString());
    }

    @Test
    public void aboutDialogShowsTextAndOkCloses() {
        HomeActivity a = Ui.home();
        a.findViewById(R.id.about_item).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals("About Finder", ((TextView) d.findViewById(R.id.dia_title)).getText().toString());
        assertEquals(a.getString(R.string.about_us_content),
                ((TextView) d.findViewById(R.id.dia_message)).getText().toString());
        // The about dialog offers only OK.
        assertEquals(View.GONE, d.findViewById(R.id.dia_button_cancel).getVisibility());
        d.findViewById(R.id.dia_button_ok).performClick();
        assertFalse(d.isShowing());
    }

    /** Taps a row and waits for the page it opens to list the given row. */
    private static void open(HomeActivity a, String row, String shown) {
        Ui.tap(a, row);
        waitForRow(a, shown);
    }

    private static void waitForRow(final HomeActivity a, final String row) {
        Ui.waitFor(() -> Ui.rows(a).contains(row));
    }

    private static Toolbar toolbar(HomeActivity a) {
        return (Toolbar) a.findViewById(R.id.toolbar1);
    }

    /** Taps a toolbar menu item, which has to be offered on this screen. */
    private static void menu(HomeActivity a, int id) {
        // Idles first so the toolbar menu for the current screen is built before the item is
        // looked up.
        ShadowLooper.idleMainLooper();
        MenuItem item = toolbar(a).getMenu().findItem(id);
        assertTrue(item.isVisible());
        toolbar(a).getMenu().performIdentifierAction(id, 0);
        Ui.settle();
    }

    private static void name(HomeActivity a, String name) {
        ((EditText) a.findViewById(R.id.name_et)).setText(name);
        a.findViewById(R.id.done).performClick();
        Ui.settle();
    }

    /** Drawer item language: checks the offered choices, picks one and taps OK. */
    private static Dialog language(HomeActivity a, int choice) {
        a.findViewById(R.id.language_item).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // The choices are the TextViews inside the single child of the scroll view.
        ViewGroup group = (ViewGroup) ((ViewGroup) d.findViewById(R.id.dia_scroll_view)).getChildAt(0);
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < group.getChildCount(); i++) {
            labels.add(((TextView) group.getChildAt(i)).getText().toString());
        }
        assertEquals(Arrays.asList("中文简体", "中文繁體", "English", a.getString(R.string.language_auto)),
                labels);
        group.getChildAt(choice).performClick();
        d.findViewById(R.id.dia_button_ok).performClick();
        // Advances the clock 600 ms so work posted after OK has run before settling.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        Ui.settle();
        return d;
    }

    private static String text(HomeActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static List<String> texts(RecyclerView list) {
        // A RecyclerView creates no child views until it is measured and laid out, so it gets a
        // fixed 1080 by 2000 pixel frame first.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2000);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(R.id.tv)).getText().toString());
        }
        return texts;
    }
}
