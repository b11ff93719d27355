/*
 * Drives MyProDialog through its stages on a bare Activity. It checks which parts are visible
 * after each OK, Cancel and back key, along with the stage number each click reports to the
 * listener. Every call to open adds a new dialog, but all of them share the clicks list, so the
 * last assertion holds the whole test's clicks in order.
 */
package com.obtevo;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.braratec.apps.finder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MyProDialogTest {

    /**
     * Each entry is the button name plus the stage it reported, for example ok0.
     */
    private final List<String> clicks = new ArrayList<String>();

    private Dialog open(int stage) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MyProDialog d = new MyProDialog(activity);
        d.setOnDialogButtonClickClickListener(new MyProDialog.OnDialogButtonClickClickListener() {
            public void onOkClick(int s) {
                clicks.add("ok" + s);
            }

            public void onCancelClick(int s) {
                clicks.add("cancel" + s);
            }
        });
        // Stage and percent are set before show; open returns the dialog that Robolectric recorded
        // as shown last.
        d.setStage(stage);
        d.setPercentText(42);
        d.show();
        return ShadowDialog.getLatestDialog();
    }

    /** Which parts show: b(uttons), s(tatus), p(rogress bar), %. */
    private static String shown(Dialog d) {
        // The letters come in a fixed order, so "bs" means buttons and status are shown while the
        // bar and percent are hidden.
        return (d.findViewById(R.id.dia_button_layout).getVisibility() == View.VISIBLE ? "b" : "")
                + (d.findViewById(R.id.dia_status_text).getVisibility() == View.VISIBLE ? "s" : "")
                + (d.findViewById(R.id.dia_pro_bar).getVisibility() == View.VISIBLE ? "p" : "")
                + (d.findViewById(R.id.dia_percent_layout).getVisibility() == View.VISIBLE ? "%" : "");
    }

    private static void back(Dialog d) {
        // Sends a key down then a key up, as a real key press does.
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static void click(Dialog d, int id) {
        d.findViewById(id).performClick();
    }

    @Test
    public void okStartsBackAsksToAbortOkAbortsCancelResumesOrCloses() {
        Dialog d = open(MyProDialog.STAGE_READY);
        assertEquals("bs", shown(d));
        // OK in STAGE_READY reports 0 and starts the operation: the buttons and status give way to
        // the bar and 42%.
        click(d, R.id.dia_button_ok);
        assertEquals("p%", shown(d));
        assertEquals("42%", ((TextView) d.findViewById(R.id.dia_percent_text)).getText().toString());
        // Back while running does not close the dialog; it asks whether to abort.
        back(d);
        assertEquals("bs", shown(d));
        assertEquals("Do you want to abort the operation?",
                ((TextView) d.findViewById(R.id.dia_status_text)).getText().toString());
        // Cancel resumes; a second back and OK abort and close.
        click(d, R.id.dia_button_cancel);
        assertEquals("p%", shown(d));
        assertTrue(d.isShowing());
        back(d);
        click(d, R.id.dia_button_ok);
        assertFalse(d.isShowing());
        // The stages reported were 0 for the start, 1 for the resume and 2 for the abort.
        assertEquals("[ok0, cancel1, ok2]", clicks.toString());

        // Cancel before the start closes; a dialog opened running has no buttons.
        d = open(MyProDialog.STAGE_READY);
        click(d, R.id.dia_button_cancel);
        assertFalse(d.isShowing());
        // Opened at STAGE_GO, the dialog starts out running and nothing is added to clicks.
        assertEquals("p%", shown(open(MyProDialog.STAGE_GO)));
        assertEquals("[ok0, cancel1, ok2, cancel0]", clicks.toString());
    }
}
