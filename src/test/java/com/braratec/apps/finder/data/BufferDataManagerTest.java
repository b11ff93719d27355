/*
 * Checks how the selection buffer folds file selections into the fewest paths. select() turns
 * storage-relative paths into absolute ones and passes them with a select flag to onFilesChanged.
 * held() reads the buffer back as sorted storage-relative names. setUp clears the shared buffer
 * and writes x/y/a.txt and x/y/b.txt, so each test starts empty over a known tree.
 */
package com.braratec.apps.finder.data;

import com.braratec.apps.finder.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BufferDataManagerTest {

    private BufferDataManager buffer;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        // getInstance hands out a process-wide instance, so the reset() that follows is what keeps
        // an earlier test's selections out of this one.
        buffer = BufferDataManager.getInstance(RuntimeEnvironment.getApplication());
        buffer.reset();
        Host.write("x/y/a.txt", "a");
        Host.write("x/y/b.txt", "b");
    }

    private void select(boolean sel, String... paths) {
        List<String> list = new ArrayList<String>();
        for (String p : paths) {
            list.add(new File(Host.STORAGE, p).getAbsolutePath());
        }
        buffer.onFilesChanged(list, sel);
    }

    /** The buffered paths under the storage, sorted. */
    private String held() {
        TreeSet<String> names = new TreeSet<String>();
        for (File f : buffer.getBufferDataList()) {
            // Cuts off the storage path and its separator, so <storage>/x/y/a.txt becomes
            // x/y/a.txt. The TreeSet sorts the names and drops duplicates, which keeps the string
            // stable to compare.
            names.add(f.getAbsolutePath().substring(Host.STORAGE.getAbsolutePath().length() + 1));
        }
        return names.toString();
    }

    @Test
    public void selectingPromotesCompleteFoldersUpToButNotIncludingTheDevice() throws Exception {
        select(true, "x/y/a.txt");
        assertEquals("[x/y/a.txt]", held());
        // y is complete, and then x, whose only entry is y.
        select(true, "x/y/b.txt");
        assertEquals("[x]", held());
        // Anything inside a selected folder adds nothing.
        select(true, "x/y/a.txt");
        assertEquals("[x]", held());

        select(true, "DCIM", "Documents", "Music", "readme.txt");
        assertEquals("[DCIM, Documents, Music, readme.txt, x]", held());

        // A selected folder replaces what was selected inside it, and only inside it.
        buffer.clear();
        Host.write("Music/bc/c.txt", "c");
        new File(Host.STORAGE, "Music/b").mkdir();
        select(true, "Music/bc/c.txt", "Documents/notes.txt");
        // Music/bc holds only c.txt, so it is promoted to the folder. Documents also holds
        // report.txt, so notes.txt stays a single file.
        assertEquals("[Documents/notes.txt, Music/bc]", held());
        select(true, "Music/b", "Documents");
        // Music/b is a folder of its own, so it leaves Music/bc in place even though Music/bc
        // begins with the same letters.
        assertEquals("[Documents, Music/b, Music/bc]", held());
    }

    @Test
    public void deselectingInsideASelectedFolderOpensEveryLevelDownToIt() throws Exception {
        Host.write("x/c.txt", "c");
        select(true, "x");
        assertEquals("[x]", held());
        select(false, "x/y/a.txt");
        // x held c.txt and y. Deselecting a.txt opens x into c.txt and y, then opens y into b.txt.
        assertEquals("[x/c.txt, x/y/b.txt]", held());

        // A selected entry is simply dropped, and so is one gone from the disk.
        select(true, "Documents", "readme.txt");
        select(false, "Documents");
        new File(Host.STORAGE, "readme.txt").delete();
        select(false, "x/c.txt");
        assertEquals("[x/y/b.txt]", held());
    }
}
