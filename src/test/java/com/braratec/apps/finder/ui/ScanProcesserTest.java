/*
 * Builds a ScanProcesser from an inline scan.dat-style page named P. It checks what construction
 * hands to the callback and what process makes of scanned files. Construction parses the u
 * settings of the page into a Bundle and its d rows into the first UIData rows. process then
 * matches FileStat entries against the condition of each row. describe turns rows into protocol,
 * name, path and size for comparison.
 */
package com.braratec.apps.finder.ui;

import android.os.Bundle;

import com.braratec.apps.finder.Host;
import com.braratec.apps.finder.R;
import com.braratec.apps.lib.syscompat.model.FileStat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** How ScanProcesser reads a scan.dat page: typed values, "c" rows, "f" rows and matching. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class ScanProcesserTest {

    /**
     * Fields shared by the folder rows, with scan protocol and id true; FILE is the same for a
     * file row with size 0 and id false.
     */
    private static final String DIR = "\"pt\":\"s(scan://)\",\"lt\":\"l(0)\",\"id\":\"b(true)\"";
    private static final String FILE = "\"pt\":\"s(file://)\",\"na\":\"s(f)\",\"pa\":\"s(f)\","
            + "\"sz\":\"l(0)\",\"id\":\"b(false)\"";
    /**
     * Values carry a type prefix: the test expects id(8) as 16 at xhdpi, ih(1f) as 31, ib(101) as
     * 5, sid as a string resource and s as plain text, while i(x) is not a number and b(yes) reads
     * as false. The d rows are Texts and Pictures folders, an mp3 file row, an ogg file row with
     * the bad value l(zero), an f row, an mkv row without r, and a Late row after it.
     */
    private static final String CONFIG = "{\"P\":{"
            + "\"u\":{\"rp\":\"id(8)\",\"im\":\"ih(1f)\",\"rb\":\"ib(101)\",\"me\":\"i(x)\","
            + "\"st\":\"ip(1)\",\"na\":\"sid(scan_music)\",\"ih\":\"b(yes)\",\"od\":\"s(size,name)\","
            + "\"ic\":{\"t\":\"did(ic_folder_gridview)\"}},"
            + "\"d\":["
            + "{\"c\":" + ends(".txt", ",\"rst\":\"t\"") + ",\"r\":{" + DIR
            + ",\"na\":\"s(Texts)\",\"pa\":\"s(TXT)\",\"sz\":\"l(1)\"}},"
            + "{\"c\":" + ends(".png", "") + ",\"r\":{" + DIR
            + ",\"na\":\"s(Pictures)\",\"pa\":\"s(PIC)\",\"sz\":\"l(0)\"}},"
            + "{\"c\":" + ends(".mp3", "") + ",\"r\":{" + FILE + ",\"lt\":\"l(0)\"}},"
            + "{\"c\":" + ends(".ogg", "") + ",\"r\":{" + FILE + ",\"lt\":\"l(zero)\"}},"
            + "{\"f\":{},\"r\":{\"pt\":\"s(file://)\",\"na\":\"s(Disk)\",\"pa\":\"s(/)\","
            + "\"lt\":\"l(0)\",\"sz\":\"l(0)\",\"id\":\"b(true)\"}},"
            + "{\"c\":" + ends(".mkv", "") + "},"
            + "{\"f\":{},\"r\":{\"pt\":\"s(file://)\",\"na\":\"s(Late)\",\"pa\":\"s(/)\","
            + "\"lt\":\"l(0)\",\"sz\":\"l(0)\",\"id\":\"b(true)\"}}"
            + "]}}";

    private Bundle mSettings;
    private List<Data.UIData> mRows;
    private ScanProcesser mProcesser;

    /**
     * Builds an or condition with one nd argument for the extension, plus an optional extra field
     * such as rst.
     */
    private static String ends(String ext, String rst) {
        return "{\"or\":{\"arg\":[{\"nd\":{\"arg\":\"" + ext + "\"}}]" + rst + "}}";
    }

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        BrowseTest.newProcess();
        mProcesser = new ScanProcesser(RuntimeEnvironment.getApplication(), CONFIG, "P",
                (settings, list) -> {
                    mSettings = settings;
                    mRows = list;
                });
    }

    @Test
    public void readsTypedValuesAndListsFolderRowsAndOneRowPerStorage() {
        assertEquals(16, mSettings.getInt("ui.rv.pd"));
        assertEquals(31, mSettings.getInt("ui.rv.it.mg"));
        assertEquals(5, mSettings.getInt("ui.rv.bg"));
        assertFalse(mSettings.containsKey("ui.me"));
        assertEquals(1, mSettings.getInt("ui.st"));
        assertEquals("Music", mSettings.getString("ui.na"));
        // The key is present and false, since the default true is not returned.
        assertFalse(mSettings.getBoolean("ui.ih", true));
        assertEquals("size,name", mSettings.getString("ui.od"));

        // File results and rows with a bad value are not listed; a row without "r" ends the list.
        assertEquals(Arrays.asList("scan://Texts TXT 0", "scan://Pictures PIC 0",
                "file://Disk_0 " + Host.STORAGE.getAbsolutePath() + " -" + (8L << 30)),
                describe(mRows));
    }

    @Test
    public void processTurnsMatchingScannedFilesIntoRows() {
        // notes.txt and gone.txt match .txt, photo.png matches .png and song.mp3 matches the mp3
        // file row.
        List<FileStat> scanned = Arrays.asList(stat("Documents/notes.txt", 14),
                stat("DCIM/photo.png", 70), stat("Music/song.mp3", 3), stat("Music/gone.txt", 5));
        List<Data.UIData> rows = mProcesser.process(RuntimeEnvironment.getApplication(), scanned);
        // Pictures takes the 70 bytes of photo.png, Texts, whose condition carries rst t, shows 1
        // for its two text files, and song.mp3 becomes its own file row with its full path and
        // size.
        assertEquals(Arrays.asList("scan://Texts TXT 1", "scan://Pictures PIC 70",
                "file://song.mp3 " + new File(Host.STORAGE, "Music/song.mp3") + " 3"),
                describe(rows));
        // Only the first row carries the configured folder icon; Pictures has none.
        assertEquals(R.drawable.ic_folder_gridview, rows.get(0).drawable);
        assertEquals(0, rows.get(1).drawable);
        // The file row takes its time from st_mtime.
        assertEquals(1234L, rows.get(2).lm_time);
    }

    private static FileStat stat(String path, long size) {
        File file = new File(Host.STORAGE, path);
        FileStat stat = new FileStat();
        stat.mName = file.getName();
        stat.mPath = file.getAbsolutePath();
        // The parent folder path ends with a slash.
        stat.mOPath = file.getParent() + "/";
        stat.st_size = size;
        stat.st_mtime = 1234L;
        return stat;
    }

    private static List<String> describe(List<Data.UIData> rows) {
        List<String> out = new ArrayList<String>();
        for (Data.UIData row : rows) {
            out.add(row.protocol + row.name + " " + row.path + " " + row.size);
        }
        return out;
    }
}
