/*
 * Runs FileScanner on temporary folders to check how roots are walked, how results and the finish
 * callback reach an IScanner.StateListener, and that a watchdog ends a scan that hangs. Recorder
 * collects every reported FileStat as its relative path and dat in a sorted set, so results from
 * several threads compare as one string. Ui.waitFor polls Recorder's finish counter.
 * TrashScanConditionTest also uses touch and Recorder to lay out files and gather results.
 */
package com.braratec.apps.lib.fss;

import com.braratec.apps.finder.Ui;
import com.braratec.apps.lib.fss.action.ICondition;
import com.braratec.apps.lib.fss.i.IScanner;
import com.braratec.apps.lib.syscompat.SupportSys;
import com.braratec.apps.lib.syscompat.model.FileStat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FileScannerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A folder root is walked with paths relative to it, a file root is checked alone, a missing
     * root is skipped; onFinish comes once, after the last batch.
     */
    @Test
    public void scansFolderAndFileRootsSkipsMissingOnesAndFinishesOnce() throws Exception {
        File a = folder.newFolder("a");
        // skip.bin does not end in .txt, so under this root only notes.txt and the nested
        // inner.txt match.
        for (String path : new String[] {"notes.txt", "deep/er/inner.txt", "skip.bin"}) {
            touch(new File(a, path));
        }
        File single = touch(new File(folder.newFolder("b"), "single.txt"));
        // other.txt sits beside the file root but is never reported, because a file root is
        // checked on its own.
        touch(new File(single.getParentFile(), "other.txt"));
        ICondition txt = new FileFindCondition("{\"nd\":{\"arg\":\".txt\"}}");
        Map<String, ICondition> roots = new HashMap<String, ICondition>();
        roots.put(a.getPath(), txt);
        roots.put(single.getPath(), txt);
        // A root that does not exist.
        roots.put(new File(folder.getRoot(), "gone").getPath(), txt);
        Recorder scan = new Recorder();
        FileScanner scanner = new FileScanner(roots, scan,
                SupportSys.getInstance(RuntimeEnvironment.getApplication(), null));
        scanner.start();
        scan.await();
        // Paths are relative to their root, and dat is null because the condition gives no rst;
        // the TreeSet sorts the entries.
        assertEquals("[deep/er/inner.txt=null, notes.txt=null, single.txt=null]",
                scan.found().toString());
        assertEquals(1, scan.finishes);
        // An atFinish of 3 shows that every batch had arrived before onFinish.
        assertEquals(3, scan.atFinish);
        // The scanner shuts down its pool on finish; the field is read by reflection.
        assertTrue(((ExecutorService) ReflectionHelpers.getField(scanner, "mExecutor")).isShutdown());

        // With no existing root at all the scan finishes at once.
        Recorder none = new Recorder();
        // Only the missing root remains.
        roots.remove(a.getPath());
        roots.remove(single.getPath());
        new FileScanner(roots, none, SupportSys.getInstance(RuntimeEnvironment.getApplication(),
                null)).start();
        none.await();
        // 0 rather than the initial -1 shows that onFinish did run, with nothing found.
        assertEquals(0, none.atFinish);
    }

    /**
     * Files whose check hangs keep the scan busy past its five minutes: the watchdog ends it with
     * what it found, though the pool drops the tasks still queued.
     */
    @Test
    public void watchdogFinishesAScanThatRunsTooLong() throws Exception {
        // Twelve folders, each holding one file, so many checks hang at the same time.
        for (int i = 0; i < 12; i++) {
            touch(new File(folder.getRoot(), "d" + i + "/f.txt"));
        }
        final CountDownLatch hang = new CountDownLatch(1);
        ICondition slow = new ICondition() {
            public ICondition next(FileStat s) {
                // Returning itself passes the same slow check down to every child.
                return this;
            }

            public boolean check(FileStat s) {
                try {
                    // A folder takes long enough to hand the rest of its walk to new tasks; a
                    // file hangs until the pool is shut down.
                    hang.await(s.isDir ? 60 : 86400000, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // The first interrupted check opens the latch, so every other hung check
                    // returns at once too.
                    hang.countDown();
                }
                // Always false, so nothing is ever reported.
                return false;
            }
        };
        Map<String, ICondition> roots = new HashMap<String, ICondition>();
        roots.put(folder.getRoot().getPath(), slow);
        Recorder scan = new Recorder();
        new FileScanner(roots, scan, SupportSys.getInstance(RuntimeEnvironment.getApplication(),
                null)).start();
        // The pause gives the walk time to reach the hanging files; no finish may come before the
        // clock moves.
        Thread.sleep(1500);
        assertEquals(0, scan.finishes);
        // Moving Robolectric's clock by five minutes triggers the watchdog without any real
        // waiting.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        scan.await();
        assertEquals(1, scan.finishes);
    }

    /**
     * Parents are created first; an existing file is left as it is, since createNewFile's false
     * result is ignored.
     */
    static File touch(File file) throws IOException {
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    /** Collects "relative path=dat" of every reported file. */
    static class Recorder implements IScanner.StateListener {
        /**
         * Sorted, so the toString order does not depend on which thread reported first.
         */
        private final TreeSet<String> found = new TreeSet<String>();
        /**
         * Volatile because the scanner's threads write these fields while the test thread polls
         * them.
         */
        volatile int finishes;
        /**
         * Stays -1 until onFinish runs, then holds the number of entries found by that point.
         */
        volatile int atFinish = -1;

        @Override
        public void onStart() {
        }

        @Override
        public synchronized void onProgress(List<FileStat> list) {
            for (FileStat stat : list) {
                // For example, mOPath "deep/er/", mName "inner.txt" and no dat give
                // "deep/er/inner.txt=null".
                found.add(stat.mOPath + stat.mName + "=" + stat.dat);
            }
        }

        @Override
        public synchronized void onFinish() {
            atFinish = found.size();
            finishes++;
        }

        synchronized TreeSet<String> found() {
            // A copy, so the caller can read it without holding the lock.
            return new TreeSet<String>(found);
        }

        void await() {
            // Polls until onFinish has run at least once.
            Ui.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return finishes > 0;
                }
            });
        }
    }
}
