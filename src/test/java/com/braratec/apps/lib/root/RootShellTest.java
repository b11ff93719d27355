/*
 * Checks RootManager and RootShell against a real su, since the tests run as root. RootManager
 * must be asked with require, and its shell gained, before exec runs anything. RootShell reports
 * through its callback after start. Both append the command's output lines, then its exit status,
 * to the list they are given.
 */
package com.braratec.apps.lib.root;

import android.content.Context;

import com.braratec.apps.finder.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Runs through Debian's su, which stands in for a rooted device (the tests run as root). */
@RunWith(RobolectricTestRunner.class)
public class RootShellTest {

    /** exec runs only once root is gained, and hands back the command's output. */
    @Test
    public void requiredRootManagerRunsCommandsThroughSu() {
        Context context = RuntimeEnvironment.getApplication();
        final RootManager root = RootManager.getRootManager(context);
        List<String> out = new ArrayList<String>();
        // Before require there is no shell: exec refuses and leaves out empty, as the next
        // assertion shows.
        assertFalse(root.exec("echo early", out));
        root.require();
        // Root is gained asynchronously, so isGained is polled.
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return root.isGained();
            }
        });
        assertTrue(root.exec("echo hello from su; id -u", out));
        // The echo line, then 0 printed by id -u for root, then the exit status 0.
        assertEquals("[hello from su, 0, 0]", out.toString());

        // A new shell replaces the old one, which is stopped.
        IRoot old = ReflectionHelpers.getField(root, "mRoot");
        root.reRequire();
        // The old shell no longer runs commands.
        assertFalse(old.syncExec("true", null));
    }

    /** Only a command whose exit status is 0 succeeds; a stopped shell runs nothing. */
    @Test
    public void shellReportsExitStatusAndStops() throws Exception {
        IRoot shell = RootShell.getIRoot(RuntimeEnvironment.getApplication());
        final AtomicBoolean gained = new AtomicBoolean();
        // The callback is set before start so that start's result is caught.
        shell.setCallback(new IRoot.RootCallback() {
            public void onResult(boolean hasRoot) {
                gained.set(hasRoot);
            }
        });
        shell.start();
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return gained.get();
            }
        });
        List<String> out = new ArrayList<String>();
        // false exits with 1, so the command fails even though echo printed; out gets the line,
        // then the status.
        assertFalse(shell.syncExec("echo partial; false", out));
        assertEquals("[partial, 1]", out.toString());
        // stderr is discarded, the failing status still gives false, and a null list is accepted.
        assertFalse(shell.syncExec("ls /no/such/dir 2>/dev/null", null));
        assertTrue(shell.syncExec("true", null));
        shell.stop();
        assertFalse(shell.syncExec("true", null));
    }
}
