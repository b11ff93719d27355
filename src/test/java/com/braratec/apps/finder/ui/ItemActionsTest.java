/*
 * Exercises the long-press action list of HomeActivity rows: delete, copy to, move to and rename,
 * both inside a storage folder and on a category page. act and rename are helpers in this package
 * that drive one action and report what the screen offered or toasted; the other helpers come from
 * SelectionBufferTest. setUp resets storage and the BufferDataManager singleton. tearDown waits
 * for the background tasks of FileOperatorTest, so a copy or move cannot run into the next test.
 */
package com.braratec.apps.finder.ui;

import android.view.ViewGroup;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.braratec.apps.finder.ui.SelectionBufferTest.dialogButton;
import static com.braratec.apps.finder.ui.SelectionBufferTest.finish;
import static com.braratec.apps.finder.ui.SelectionBufferTest.pick;
import static com.braratec.apps.finder.ui.SelectionBufferTest.rows;
import static com.braratec.apps.finder.ui.SelectionBufferTest.sd;
import static com.braratec.apps.finder.ui.SelectionBufferTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ItemActionsTest {

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        // The singleton outlives each test, so it is reset to start empty.
        BufferDataManager.getInstance(RuntimeEnvironment.getApplication()).reset();
    }

    @After
    public void tearDown() throws Exception {
        FileOperatorTest.awaitTasks();
    }

    /** Long-presses the row and taps the action; returns the actions offered. */
    static String act(HomeActivity a, String row, String action) {
        // Labels are read in display order, and the action is clicked at the position of its
        // label.
        Ui.row(a, row).performLongClick();
        Ui.settle();
        ViewGroup list = (ViewGroup) view(a, R.id.action_list);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        list.getChildAt(names.indexOf(action)).performClick();
        Ui.settle();
        return names.toString();
    }

    /** Types the name on the rename screen and taps done; returns the toast. */
    static String rename(HomeActivity a, String name) {
        ((EditText) view(a, R.id.name_et)).setText(name);
        view(a, R.id.done).performClick();
        Ui.settle();
        return ShadowToast.getTextOfLatestToast();
    }

    private static String dialogTitle() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dia_title)).getText().toString();
    }

    @Test
    public void longPressDeletesCopiesAndMovesTheItem() throws Exception {
        Host.write("Documents/draft.txt", "draft");
        Host.write("Documents/trash.txt", "trash");
        final HomeActivity a = Ui.home();
        Ui.row(a, "Documents").performLongClick();
        Ui.settle();
        // A category row on the root page offers no action list.
        assertNull(view(a, R.id.action_list));
        Ui.tap(a, "SD card_0");
        Ui.tap(a, "Documents");

        // A file in a storage folder offers all four actions, in this order.
        assertEquals("[Delete, Rename, Copy to, Move to]", act(a, "trash.txt", "Delete"));
        assertEquals(a.getString(R.string.menu_delete), dialogTitle());
        // Cancel closes the confirmation and leaves the file in place.
        dialogButton(R.id.dia_button_cancel);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(sd("Documents/trash.txt").exists());
        act(a, "trash.txt", "Delete");
        dialogButton(R.id.dia_button_ok);
        // finish waits for the deletion, then checks the remaining rows.
        finish(a, () -> !sd("Documents/trash.txt").exists(), "[draft.txt, notes.txt, report.txt]");

        act(a, "notes.txt", "Copy to");
        assertEquals(a.getString(R.string.target_copy_to), Ui.title(a));
        pick(a, "Music");
        // A copy leaves notes.txt listed in Documents.
        finish(a, () -> sd("Music/notes.txt").exists(), "[draft.txt, notes.txt, report.txt]");

        act(a, "draft.txt", "Move to");
        assertEquals(a.getString(R.string.target_move_to), Ui.title(a));
        pick(a, "DCIM");
        // A move removes draft.txt from the listing.
        finish(a, () -> sd("DCIM/draft.txt").exists(), "[notes.txt, report.txt]");
        // The latest dialog is the one titled menu_moveto, and it has closed by now.
        assertEquals(a.getString(R.string.menu_moveto), dialogTitle());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void renameWorksInAFolderAndOnACategoryPageAndRefusesBadNames() {
        final HomeActivity a = Ui.home();
        Ui.tap(a, "SD card_0");
        Ui.tap(a, "Documents");
        act(a, "notes.txt", "Rename");
        assertEquals(a.getString(R.string.newname_title), Ui.title(a));
        // The rename screen starts with the current name.
        assertEquals("notes.txt", ((EditText) view(a, R.id.name_et)).getText().toString());
        assertEquals(a.getString(R.string.newname_name_empty), rename(a, ""));
        assertEquals(a.getString(R.string.newname_name_illegal), rename(a, "a/b"));
        // An existing name fails without replacing anything: notes.txt stays and report.txt keeps
        // its 17 bytes.
        assertEquals(a.getString(R.string.newname_name_fail), rename(a, "report.txt"));
        assertTrue(sd("Documents/notes.txt").exists());
        assertEquals(17, sd("Documents/report.txt").length());
        act(a, "notes.txt", "Rename");
        assertEquals(a.getString(R.string.newname_name_successed), rename(a, "memo.txt"));
        rows(a, "[memo.txt, report.txt]");
        assertTrue(sd("Documents/memo.txt").exists());
        // After a rename the screen returns to the folder, titled Documents again.
        assertEquals("Documents", Ui.title(a));

        // The Documents category page, after the background scan.
        a.onBackPressed();
        // Two backs from the Documents folder reach the root page.
        a.onBackPressed();
        Ui.tap(a, "Documents");
        Ui.waitFor(() -> Ui.rows(a).contains("report.txt"));
        act(a, "report.txt", "Rename");
        // Keeping the same name is reported as not changed and closes the rename screen.
        assertEquals(a.getString(R.string.newname_name_not_changed), rename(a, "report.txt"));
        assertNull(view(a, R.id.name_et));
        act(a, "report.txt", "Rename");
        assertEquals(a.getString(R.string.newname_name_successed), rename(a, "summary.txt"));
        assertTrue(sd("Documents/summary.txt").exists());
        assertFalse(sd("Documents/report.txt").exists());
        // The category list updates asynchronously, so the test waits for the old name to drop
        // out.
        Ui.waitFor(() -> !Ui.rows(a).contains("report.txt"));
    }
}
