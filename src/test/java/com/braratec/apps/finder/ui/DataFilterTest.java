/*
 * Checks Data against a folder of five files and one subfolder. setUp writes them, loads the
 * folder and polls until all six rows arrive, because loading finishes asynchronously. The tests
 * then read the letter and extension offers. They also apply filter Bundles through the filter
 * helper, which reads the surviving names back in sorted order.
 */
package com.braratec.apps.finder.ui;

import android.os.Bundle;

import com.braratec.apps.finder.Host;
import com.braratec.apps.finder.Ui;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Data's filter offer (first letters, extensions) and its filters joined with OR. */
@RunWith(RobolectricTestRunner.class)
public class DataFilterTest {

    private Data data;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        Host.write("f/apple.txt", "12345");
        // 100 NUL characters give a 100-byte file, exactly at the size threshold used below; the
        // archive gets 101.
        Host.write("f/Banana.TXT", new String(new char[100]));
        Host.write("f/archive.tar.gz", new String(new char[101]));
        Host.write("f/1.txt", "1");
        Host.write("f/.nomedia", "");
        new File(Host.STORAGE, "f/docs.d").mkdir();
        data = Data.from(RuntimeEnvironment.getApplication(), null,
                "file://" + new File(Host.STORAGE, "f").getAbsolutePath());
        data.load();
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return data.getCount() == 6;
            }
        });
    }

    @Test
    public void offersUpperCaseLettersAndDottedExtensionsOfFiles() {
        // Letters are upper-cased first characters: apple and archive both give A, docs.d gives D
        // and .nomedia gives the dot, while 1.txt adds nothing.
        assertEquals("[., A, B, D]", data.getCharList().toString());
        // Extensions come from files only, taken after the last dot with case kept, so .TXT and
        // .txt stay separate and archive.tar.gz gives .gz; the folder docs.d and .nomedia add
        // none.
        assertEquals("[.TXT, .gz, .txt]", data.getExtList().toString());
    }

    @Test
    public void filtersKeepRowsAnyCriterionAccepts() {
        // Letter A matches both lowercase a-names, and a size of 0 adds no size criterion,
        // otherwise every nonempty file such as 1.txt would pass too.
        assertEquals("[apple.txt, archive.tar.gz]", filter(list("A"), null, 0));
        // Extension matching is case-sensitive, so Banana.TXT is left out.
        assertEquals("[1.txt, apple.txt]", filter(null, list(".txt"), 0));
        // Strictly larger than the size: 100 bytes is not.
        assertEquals("[archive.tar.gz]", filter(null, null, 100));
        // Four criteria joined with OR: B keeps Banana.TXT, the dot keeps .nomedia, D keeps the
        // folder docs.d and .gz keeps the archive.
        assertEquals("[.nomedia, Banana.TXT, archive.tar.gz, docs.d]",
                filter(list("B", ".", "D"), list(".gz"), 0));
        assertTrue(data.isFilterMode());

        data.cancelFilterMode();
        assertEquals(6, data.getCount());
        // An empty Bundle carries no criterion, so applyFilter refuses it and filter mode stays
        // off.
        assertFalse("no criteria, no filter", data.applyFilter(new Bundle()));
        assertFalse(data.isFilterMode());
    }

    /**
     * Puts null for an absent list; the filter must be accepted, and names are sorted so that row
     * order does not matter.
     */
    private String filter(ArrayList<String> names, ArrayList<String> exts, long size) {
        Bundle b = new Bundle();
        b.putStringArrayList("filter.name", names);
        b.putStringArrayList("filter.exts", exts);
        b.putLong("filter.size", size);
        assertTrue(data.applyFilter(b));
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < data.getCount(); i++) {
            rows.add(data.get(i).name);
        }
        Collections.sort(rows);
        return rows.toString();
    }

    private static ArrayList<String> list(String... s) {
        return new ArrayList<String>(Arrays.asList(s));
    }
}
