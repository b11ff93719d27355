/*
 * Stats real files in a temporary folder through SupportSys and checks the FileStat fields: size,
 * mode bits, folder flag, mtime in seconds, and the three path fields. The name and relative
 * prefix come from the caller rather than from the path. A null path or name gives null.
 */
package com.braratec.apps.lib.syscompat;

import android.system.OsConstants;

import com.braratec.apps.lib.syscompat.model.FileStat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SupportSysTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** On SDK 35 SupportSys serves SysV21, which stats through Libcore.os. */
    @Test
    public void statGivesSizeModeAndFolderFlag() throws Exception {
        SupportSys sys = SupportSys.getInstance(RuntimeEnvironment.getApplication(), null);
        File file = folder.newFile("five.bin");
        Files.write(file.toPath(), new byte[5]);
        File tool = folder.newFile("tool.sh");
        tool.setExecutable(true, false);

        // The path is what gets stat'ed; "sub/" and the name are only stored, so mOPath + mName is
        // the caller's relative path.
        FileStat stat = sys.stat(file.getPath(), "sub/", "five.bin", false);
        assertEquals(5, stat.st_size);
        assertTrue(OsConstants.S_ISREG(stat.st_mode));
        // newFile leaves no execute bit; setExecutable(true, false) sets all three, so the mask
        // reads 0111 for tool.sh.
        assertEquals(0, stat.st_mode & 0111);
        assertFalse(stat.isDir);
        // st_mtime is in seconds, while lastModified is in milliseconds.
        assertEquals(file.lastModified() / 1000, stat.st_mtime);
        assertEquals("sub/five.bin " + file.getPath(), stat.mOPath + stat.mName + " " + stat.mPath);
        assertEquals(0111, sys.stat(tool.getPath(), "", "tool.sh", false).st_mode & 0111);

        // The name passed in need not match the folder's own name.
        FileStat dir = sys.stat(folder.getRoot().getPath(), "", "root", false);
        assertTrue(dir.isDir);
        assertTrue(OsConstants.S_ISDIR(dir.st_mode));
        assertNull(sys.stat(file.getPath(), "", null, false));
        assertNull(sys.stat(null, "", "five.bin", false));
    }
}
