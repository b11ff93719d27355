/*
 * Writes two FileStat values into a Parcel as a typed array and reads them back through CREATOR.
 * It compares every field, including those toString skips, so writing and reading must stay in the
 * same order and cover the same fields.
 */
package com.braratec.apps.lib.syscompat.model;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FileStatTest {

    @Test
    public void parcelRoundTripKeepsEveryField() {
        FileStat stat = new FileStat();
        stat.isDir = true;
        stat.st_mode = 040755;
        stat.st_uid = 1000;
        stat.st_gid = 1015;
        stat.mName = "n";
        stat.mPath = "/p/n";
        stat.mOPath = "p/";
        stat.dat = "d";
        // Above the int range, so a size passed through an int would come back wrong.
        stat.st_size = 1L << 33;
        stat.st_atime = 11;
        stat.st_mtime = 22;
        stat.st_ctime = 33;
        stat.qdat = 44;
        Parcel parcel = Parcel.obtain();
        // A default FileStat checks that unset fields, null strings among them, also survive the
        // round trip.
        parcel.writeTypedArray(new FileStat[] {stat, new FileStat()}, 0);
        // Rewinds the parcel, since reading would otherwise start past the written data.
        parcel.setDataPosition(0);
        FileStat[] back = parcel.createTypedArray(FileStat.CREATOR);
        assertEquals(text(stat), text(back[0]));
        assertEquals(text(new FileStat()), text(back[1]));
    }

    /** toString leaves out mOPath, isDir, res and qdat. */
    private static String text(FileStat s) {
        return s + " " + s.mOPath + " " + s.isDir + " " + s.res + " " + s.qdat;
    }
}
