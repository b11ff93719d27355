/*
 * Exercises copy, move and delete. Each Run builds an operation for storage-relative sources,
 * records progress and the final report, and blocks until onFinished or onCanceled opens its
 * latch. setUp starts the global task manager, which file operations wait on. tearDown drains that
 * manager's thread so a scan started by one test cannot run into the next. The last test checks
 * the numbered names that getAutoFileName picks for taken paths.
 */
package com.braratec.apps.finder.data;

import com.braratec.apps.finder.Host;
import com.braratec.apps.finder.task.GlobalTaskManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FileOperatorTest {

    private FileOperator fo;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        // File operations wait for the background scan; on a fresh run this starts it.
        GlobalTaskManager.getInstance(RuntimeEnvironment.getApplication()).init();
        fo = FileOperator.getFileOperatorInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        awaitTasks();
    }

    /** Waits for the task thread, so no test ends in a scan that a copy or move started. */
    public static void awaitTasks() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        // The latch opens only when the task thread reaches this runnable. The 10-second limit
        // turns a stuck thread into a failure instead of a hang.
        GlobalTaskManager.getInstance(RuntimeEnvironment.getApplication()).postFileOperation(latch::countDown);
        assertTrue("task thread busy", latch.await(10, TimeUnit.SECONDS));
    }

    /** Runs an operation to its end and keeps what it reported. */
    private class Run implements FileOperator.OperationProgressListener {
        /**
         * Opened by end(), so the constructor returns only after the operation has reported how it
         * ended.
         */
        final CountDownLatch done = new CountDownLatch(1);
        final FileOperator.Operation op;
        final boolean cancelAtFirstProgress;
        List<String> ok, failed;
        String single;
        boolean canceled;
        /**
         * -1 means no progress has arrived yet. Tests compare the last reported pair, for example
         * 4/4 for a finished four-item delete.
         */
        long progress = -1, total = -1;

        Run(int type, File tar, boolean cancelAtFirstProgress, String... paths) throws Exception {
            List<File> files = new ArrayList<File>();
            for (String p : paths) {
                files.add(sd(p));
            }
            op = fo.getOperation(type, files, tar, null);
            this.cancelAtFirstProgress = cancelAtFirstProgress;
            // The listener is set before operate(), so even the first progress report reaches this
            // Run.
            op.setProgressListener(this);
            op.operate();
            // Ten seconds bounds an operation that never reports, so the test fails instead of
            // hanging.
            assertTrue("operation did not end", done.await(10, TimeUnit.SECONDS));
        }

        public void onProgress(long p, long t) {
            progress = p;
            total = t;
            // Cancels at the first progress report, so the operation stops inside its first item.
            // The cancel test relies on this to catch a copy half done.
            if (cancelAtFirstProgress) {
                op.cancel();
            }
        }

        public void onFinished(List<String> suc, List<String> fai, String singleTar) {
            single = singleTar;
            // Finishing and canceling both go through end(). They differ only in the canceled flag
            // and in the single landing path kept here.
            end(suc, fai, false);
        }

        public void onCanceled(List<String> suc, List<String> fai) {
            end(suc, fai, true);
        }

        private void end(List<String> suc, List<String> fai, boolean c) {
            ok = suc;
            failed = fai;
            canceled = c;
            done.countDown();
        }
    }

    private static File sd(String path) {
        return new File(Host.STORAGE, path);
    }

    private static String text(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void copyKeepsTheTreeAndGivesTopLevelItemsFreeNames() throws Exception {
        Host.write("src/a/b/c.txt", "deep");
        Host.write("src/a/empty.txt", "");
        Host.write("src/top.txt", "top");

        // Into the same folder: only the top-level items get a numbered name.
        Run r = new Run(FileOperator.OPERATION_COPY, sd("src"), false, "src/a", "src/top.txt");
        assertEquals("deep", text(sd("src/a(0)/b/c.txt")));
        assertTrue(sd("src/a(0)/empty.txt").isFile());
        assertEquals("top", text(sd("src/top(0).txt")));
        assertEquals("top", text(sd("src/top.txt")));
        // Five reported items: the folders a and a/b, the files c.txt and empty.txt under them,
        // and top.txt. Folders count as items just as files do.
        assertEquals(5, r.ok.size());
        // There are two sources, so no single landing path is reported.
        assertNull(r.single);
        assertEquals(r.total, r.progress);

        // One item reports where it landed; a folder whose name holds "(" is a plain source.
        r = new Run(FileOperator.OPERATION_COPY, sd("Music"), false, "src/a(0)/b");
        assertEquals("deep", text(sd("Music/b/c.txt")));
        assertEquals(sd("Music/b").getAbsolutePath(), r.single);
        // b lands in Music under its own name, and the source folder gets no numbered sibling.
        assertFalse(sd("src/a(0)/b(0)").exists());
    }

    @Test
    public void moveRenamesOnTheDeviceAndCopiesThenDeletesAcrossDevices() throws Exception {
        Host.write("src/a/b/c.txt", "deep");
        Host.write("old (1)/top.txt", "top");
        Host.write("Music/top.txt", "old");

        Run r = new Run(FileOperator.OPERATION_MOV, sd("Music"), false, "old (1)/top.txt");
        // Music/top.txt is taken, so the moved file lands as top(0).txt and the old file keeps its
        // content.
        assertEquals("top", text(sd("Music/top(0).txt")));
        assertEquals("old", text(sd("Music/top.txt")));
        assertFalse(sd("old (1)/top.txt").exists());
        assertEquals(sd("Music/top(0).txt").getAbsolutePath(), r.single);
        assertEquals(r.total, r.progress);

        // A folder outside every storage device is on another device: the tree is copied and
        // the sources, folders included, are deleted afterwards.
        File other = Files.createTempDirectory("finder-other").toFile();
        r = new Run(FileOperator.OPERATION_MOV, other, false, "src/a");
        assertEquals("deep", text(new File(other, "a/b/c.txt")));
        assertFalse(sd("src/a").exists());
        // Three items move across: a, a/b and a/b/c.txt.
        assertEquals(3, r.ok.size());
    }

    @Test
    public void deleteRemovesChildrenBeforeTheirFolder() throws Exception {
        Host.write("src/a/b/c.txt", "deep");
        Host.write("src/a/d.txt", "d");

        Run r = new Run(FileOperator.OPERATION_DEL, null, false, "src/a");
        assertFalse(sd("src/a").exists());
        assertTrue(sd("src").isDirectory());
        // Four items: a, a/b, a/b/c.txt and a/d.txt. The folder a is reported last, after every
        // child below it.
        assertEquals(4, r.ok.size());
        assertEquals(sd("src/a").getAbsolutePath(), r.ok.get(3));
        assertEquals("4/4", r.progress + "/" + r.total);

        // getOperation returns null for an empty source list or for OPERATION_NULL, instead of an
        // operation that does nothing.
        assertNull(fo.getOperation(FileOperator.OPERATION_DEL, new ArrayList<File>(), null, null));
        assertNull(fo.getOperation(FileOperator.OPERATION_NULL, Arrays.asList(sd("src")), null, null));
    }

    @Test
    public void cancelStopsAndLeavesSourcesAndNoPartialTargets() throws Exception {
        // A 20000-character file, so the first progress report, where Run cancels, falls inside
        // it.
        char[] big = new char[20000];
        Arrays.fill(big, 'x');
        Host.write("src/big.txt", new String(big));
        Host.write("src/small.txt", "s");

        // Canceled in the middle of the first file: its partial copy goes, the rest is skipped.
        Run r = new Run(FileOperator.OPERATION_COPY, sd("Music"), true, "src/big.txt", "src/small.txt");
        assertTrue(r.canceled);
        assertEquals(Arrays.asList(sd("src/big.txt").getAbsolutePath()), r.failed);
        // Afterwards Music holds only the sample song.mp3: neither a partial big.txt nor small.txt
        // remains.
        assertEquals(Arrays.asList("song.mp3"), Arrays.asList(sd("Music").list()));

        File other = Files.createTempDirectory("finder-other").toFile();
        r = new Run(FileOperator.OPERATION_MOV, other, true, "src/big.txt", "src/small.txt");
        assertTrue(r.canceled);
        // The canceled move across devices leaves the target empty and both sources in place,
        // because sources are deleted only after their copy.
        assertEquals(0, other.list().length);
        assertEquals(2, sd("src").list().length);

        r = new Run(FileOperator.OPERATION_DEL, null, true, "src/big.txt", "src/small.txt");
        assertTrue(r.canceled);
        // The delete is canceled at its first progress report. One file is already gone and
        // reported, and the other stays in src.
        assertEquals(1, r.ok.size());
        assertEquals(1, sd("src").list().length);
    }

    /** A file that fails to copy, here one deleted meanwhile, is reported as failed. */
    @Test
    public void copyAndMoveReportAFileThatFailsToCopy() throws Exception {
        for (int type : new int[] {FileOperator.OPERATION_COPY, FileOperator.OPERATION_MOV}) {
            Host.write("src/a.txt", "a");
            Host.write("src/b.txt", "b");
            File other = Files.createTempDirectory("finder-other").toFile();
            // This anonymous subclass replaces onProgress, so it neither cancels nor records
            // progress. Instead it deletes b.txt at the first report, before b.txt is copied.
            Run r = new Run(type, other, false, "src/a.txt", "src/b.txt") {
                @Override
                public void onProgress(long p, long t) {
                    sd("src/b.txt").delete();
                }
            };
            assertEquals(Arrays.asList(sd("src/b.txt").getAbsolutePath()), r.failed);
            // For both copy and move, only a.txt reaches the target.
            assertEquals(Arrays.asList("a.txt"), Arrays.asList(other.list()));
        }
    }

    private static String auto(String path) {
        // getAutoFileName takes an absolute path. The result is cut back to a storage-relative
        // name by removing the storage prefix and its separator.
        String name = FileOperator.getAutoFileName(sd(path).getAbsolutePath());
        return name.substring(Host.STORAGE.getAbsolutePath().length() + 1);
    }

    @Test
    public void autoFileNameNumbersTheFirstFreeName() throws Exception {
        assertEquals("Documents/free.txt", auto("Documents/free.txt"));
        // notes.txt exists, so the number goes before the extension. Once notes(0).txt also
        // exists, the next free name is notes(1).txt.
        assertEquals("Documents/notes(0).txt", auto("Documents/notes.txt"));
        Host.write("Documents/notes(0).txt", "");
        assertEquals("Documents/notes(1).txt", auto("Documents/notes.txt"));
        // A folder has no extension, so the number goes at the end of its name.
        assertEquals("Music(0)", auto("Music"));
        // A leading dot or a dot only in a folder name is not an extension.
        Host.write(".nomedia", "");
        Host.write("v1.2/readme", "");
        assertEquals(".nomedia(0)", auto(".nomedia"));
        assertEquals("v1.2/readme(0)", auto("v1.2/readme"));
    }
}
