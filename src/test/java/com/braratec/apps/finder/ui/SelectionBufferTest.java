/*
 * Drives the home screen through Robolectric to check the selection buffer: picking entries in
 * edit mode, the count drawn on the floating buffer button, the buffer page with its two views,
 * and its copy, move, delete and clear actions. The static helpers wrap each UI step in Ui.settle
 * or Ui.waitFor, so the main looper and background work are idle before an assertion reads the
 * screen. Each test starts from Host.setUp's storage with an empty buffer. tearDown waits for file
 * tasks before emptying the buffer again, so the reset comes after the test's last operation has
 * ended.
 */
package com.braratec.apps.finder.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.braratec.apps.finder.Host;
import com.braratec.apps.finder.R;
import com.braratec.apps.finder.Ui;
import com.braratec.apps.finder.data.BufferDataManager;
import com.braratec.apps.finder.data.FileOperatorTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SelectionBufferTest {

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        // The buffer is a singleton held per application, so without this reset selections from
        // one test would reach the next.
        BufferDataManager.getInstance(RuntimeEnvironment.getApplication()).reset();
    }

    @After
    public void tearDown() throws Exception {
        // Tasks are awaited first, so the reset happens only after the last copy, move or delete
        // of the test has ended.
        FileOperatorTest.awaitTasks();
        BufferDataManager.getInstance(RuntimeEnvironment.getApplication()).reset();
    }

    static File sd(String path) {
        // Paths are relative to Host.STORAGE; for example, sd("Music/notes.txt") is notes.txt in
        // the Music folder of that storage.
        return new File(Host.STORAGE, path);
    }

    /** Taps a shown toolbar item, or its action view when it has one. */
    static MenuItem menu(HomeActivity a, int id) {
        // Settling first makes the toolbar show the menu of the page reached by the previous step.
        Ui.settle();
        Menu menu = ((Toolbar) a.findViewById(R.id.toolbar1)).getMenu();
        MenuItem item = menu.findItem(id);
        // A hidden item fails the test, so no test can press something the user could not reach.
        assertTrue("hidden menu item", item.isVisible());
        // Items with an action view, such as buffer_arch whose TextView a test reads, are clicked
        // through that view; the others go through the menu, as a tap on the item would.
        if (item.getActionView() != null) {
            item.getActionView().performClick();
        } else {
            menu.performIdentifierAction(id, 0);
        }
        Ui.settle();
        return item;
    }

    /** The view with this id in the topmost fragment that has one. */
    static View view(HomeActivity a, int id) {
        View found = null;
        // Every visible fragment that holds the id overwrites found, so the last one in the
        // manager's list wins; the result is null when none has it.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f != null && f.isVisible() && f.getView() != null && f.getView().findViewById(id) != null) {
                found = f.getView().findViewById(id);
            }
        }
        return found;
    }

    /** In the open target picker: the storage, one of its folders, then done. */
    static void pick(HomeActivity a, String folder) {
        Ui.tap(a, "SD card_0");
        Ui.tap(a, folder);
        menu(a, R.id.done_dir);
    }

    /** Waits until the page shows these rows. */
    static void rows(final HomeActivity a, final String rows) {
        try {
            // Polls until the rows' string form matches, for example "[notes.txt, report.txt]".
            Ui.waitFor(() -> Ui.rows(a).toString().equals(rows));
        } catch (AssertionError e) {
            // A timeout is turned into assertEquals, so the failure shows both the expected and
            // the actual rows.
            assertEquals(rows, Ui.rows(a).toString());
        }
    }

    /** Waits for an operation's result on disk, for the task thread, then for these rows. */
    static void finish(HomeActivity a, Callable<Boolean> onDisk, String rows) throws Exception {
        // The order matters: the disk check proves the operation ran, awaiting tasks lets its
        // thread end, and only then are the rows waited for.
        Ui.waitFor(onDisk);
        FileOperatorTest.awaitTasks();
        rows(a, rows);
    }

    static void dialogButton(int id) {
        // Clicks a view inside the most recent dialog, such as the OK button of the delete
        // confirmation.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    /** The count on the floating buffer button, null when it is hidden. */
    static String fab(HomeActivity a) {
        Ui.settle();
        View fab = a.findViewById(R.id.floating_action_buffer);
        // The tests read a hidden button as an empty buffer, so null is returned here rather than
        // "0".
        if (fab.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The button's top layer is the icon: a shape that draws the count.
        LayerDrawable layers = (LayerDrawable) fab.getBackground();
        // The count is captured by drawing the shape onto a Canvas whose drawText only records the
        // characters, so nothing is rendered and no pixels are read.
        final StringBuilder text = new StringBuilder();
        ((ShapeDrawable) layers.getDrawable(layers.getNumberOfLayers() - 1)).getShape().draw(new Canvas() {
            @Override
            public void drawText(String s, int start, int end, float x, float y, Paint p) {
                text.append(s, start, end);
            }
        }, new Paint());
        return text.toString();
    }

    static void openBuffer(HomeActivity a) {
        // The click is followed by a settle, so the buffer page is on screen when the caller goes
        // on.
        a.findViewById(R.id.floating_action_buffer).performClick();
        Ui.settle();
    }

    @Test
    public void selectionCountsOnTheButtonAndTheBufferListsItOrTheFilesUnderIt() {
        HomeActivity a = Ui.home();
        Ui.tap(a, "SD card_0");
        // edit enters selection mode, which is confirmed by the explorer_choice title.
        menu(a, R.id.edit);
        assertEquals(a.getString(R.string.explorer_choice), Ui.title(a));
        Ui.tap(a, "readme.txt");
        assertEquals("1", fab(a));
        menu(a, R.id.selectall);
        // Select all on the root picks its four entries; pressing it again clears them all and
        // hides the button.
        assertEquals("4", fab(a));
        menu(a, R.id.selectall);
        assertNull(fab(a));
        Ui.tap(a, "readme.txt");
        // In edit mode, tapping a folder opens it instead of selecting it; selecting all inside it
        // then counts as one entry beside readme.txt.
        Ui.tap(a, "Documents");
        menu(a, R.id.selectall);
        // Both files of Documents are held as the folder.
        assertEquals("2", fab(a));
        // Two back presses return to the storage root, whose title is checked.
        a.onBackPressed();
        a.onBackPressed();
        assertEquals("SD card 0", Ui.title(a));

        openBuffer(a);
        assertEquals(a.getString(R.string.buffer_selected), Ui.title(a));
        // The buffer lists what was picked, with the folder as a single row.
        rows(a, "[Documents, readme.txt]");
        assertEquals(View.VISIBLE, view(a, R.id.buffer_view_menu).getVisibility());
        // buffer_arch switches to the files under the held entries: readme.txt plus the two files
        // of Documents. Its label then offers the way back to folders.
        TextView arch = (TextView) menu(a, R.id.buffer_arch).getActionView();
        rows(a, "[notes.txt, readme.txt, report.txt]");
        assertEquals(a.getString(R.string.buffer_show_folder), arch.getText().toString());
        // A second press restores the first view.
        menu(a, R.id.buffer_arch);
        rows(a, "[Documents, readme.txt]");
    }

    @Test
    public void bufferCopiesMovesDeletesAndClears() throws Exception {
        // Two extra files give the move and delete steps their own targets, so notes.txt and
        // report.txt remain in Documents at the end.
        Host.write("Documents/draft.txt", "draft");
        Host.write("Documents/trash.txt", "trash");
        final HomeActivity a = Ui.home();
        Ui.tap(a, "SD card_0");
        Ui.tap(a, "Documents");
        menu(a, R.id.edit);

        Ui.tap(a, "notes.txt");
        Ui.tap(a, "report.txt");
        openBuffer(a);
        rows(a, "[notes.txt, report.txt]");
        view(a, R.id.buffer_menu_copy).performClick();
        Ui.settle();
        // Copy opens the target picker, titled target_all_copy_to.
        assertEquals(a.getString(R.string.target_all_copy_to), Ui.title(a));
        pick(a, "Music");
        // When the copy is done the buffer page is empty, because the operation uses up the
        // buffer.
        finish(a, () -> sd("Music/notes.txt").exists() && sd("Music/report.txt").exists(), "[]");
        // Copy leaves the source in place.
        assertTrue(sd("Documents/notes.txt").exists());
        // Back leaves the buffer page; with nothing held, the button is hidden.
        a.onBackPressed();
        assertNull(fab(a));

        Ui.tap(a, "draft.txt");
        openBuffer(a);
        view(a, R.id.buffer_menu_move).performClick();
        pick(a, "DCIM");
        finish(a, () -> sd("DCIM/draft.txt").exists(), "[]");
        // Unlike copy, move removes the source.
        assertFalse(sd("Documents/draft.txt").exists());
        a.onBackPressed();

        Ui.tap(a, "trash.txt");
        openBuffer(a);
        view(a, R.id.buffer_menu_delete).performClick();
        // Delete asks first; OK runs it, and the dialog is closed once the file is gone.
        assertEquals(a.getString(R.string.menu_delete),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dia_title)).getText().toString());
        dialogButton(R.id.dia_button_ok);
        finish(a, () -> !sd("Documents/trash.txt").exists(), "[]");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        a.onBackPressed();

        Ui.tap(a, "report.txt");
        openBuffer(a);
        // Clear only empties the buffer: after it the button is hidden, while both files are still
        // listed in Documents.
        view(a, R.id.buffer_menu_clear).performClick();
        rows(a, "[]");
        a.onBackPressed();
        assertNull(fab(a));
        rows(a, "[notes.txt, report.txt]");
    }
}
