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

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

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
        for (String path : new String[] {"notes.txt", "deep/er/inner.txt", "skip.bin"}) {
            touch(new File(a, path));
        }
        File single = touch(new File(folder.newFolder("b"), "single.txt"));
        touch(new File(single.getParentFile(), "other.txt"));
        ICondition txt = new FileFindCondition("{\"nd\":{\"arg\":\".txt\"}}");
        Map<String, ICondition> roots = new HashMap<String, ICondition>();
        roots.put(a.getPath(), txt);
        roots.put(single.getPath(), txt);
        roots.put(new File(folder.getRoot(), "gone").getPath(), txt);
        Recorder scan = new Recorder();
        new FileScanner(roots, scan, SupportSys.getInstance(RuntimeEnvironment.getApplication(),
                null)).start();
        scan.await();
        assertEquals("[deep/er/inner.txt=null, notes.txt=null, single.txt=null]",
                scan.found().toString());
        assertEquals(1, scan.finishes);
        assertEquals(3, scan.atFinish);
    }

    static File touch(File file) throws IOException {
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    /** Collects "relative path=dat" of every reported file. */
    static class Recorder implements IScanner.StateListener {
        private final TreeSet<String> found = new TreeSet<String>();
        volatile int finishes;
        volatile int atFinish = -1;

        @Override
        public void onStart() {
        }

        @Override
        public synchronized void onProgress(List<FileStat> list) {
            for (FileStat stat : list) {
                found.add(stat.mOPath + stat.mName + "=" + stat.dat);
            }
        }

        @Override
        public synchronized void onFinish() {
            atFinish = found.size();
            finishes++;
        }

        synchronized TreeSet<String> found() {
            return new TreeSet<String>(found);
        }

        void await() {
            Ui.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return finishes > 0;
                }
            });
        }
    }
}
