/*
 * Loads a folder of two files and two subfolders and checks the row order under each sort that
 * Data offers.
 */
package com.braratec.apps.finder.ui;

import com.braratec.apps.finder.Host;
import com.braratec.apps.finder.Ui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DataTest {

    /** A folder listing sorts by name at first; sortNext cycles name and size; others are ignored. */
    @Test
    public void sortOrders() throws Exception {
        Host.setUp();
        Host.write("sort/apple.txt", "123456789");
        Host.write("sort/b.txt", "1");
        Host.write("sort/Zed/one", "1");
        Host.write("sort/Zed/two", "2");
        new File(Host.STORAGE, "sort/c").mkdirs();
        Data data = Data.from(RuntimeEnvironment.getApplication(), null,
                "file://" + new File(Host.STORAGE, "sort"));
        data.load();
        Ui.waitFor(() -> data.getCount() == 4);

        // Name order is case-sensitive here: Zed sorts before the lowercase names.
        assertEquals("[Zed, apple.txt, b.txt, c]", names(data));
        assertEquals(Data.ORDER_SIZE, data.sortNext());
        // By size the files come first, b.txt at 1 byte before apple.txt at 9, then the empty
        // folder c before Zed, which holds two files.
        assertEquals("[b.txt, apple.txt, c, Zed]", names(data));
        assertEquals(Data.ORDER_NAME, data.sortNext());
        assertEquals("[Zed, apple.txt, b.txt, c]", names(data));
        // An unknown order, 42, leaves the name order in place and is reported as ORDER_NAME.
        assertEquals(Data.ORDER_NAME, data.sort(42));
        assertEquals("[Zed, apple.txt, b.txt, c]", names(data));
    }

    private static String names(Data data) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < data.getCount(); i++) {
            names.add(data.get(i).name);
        }
        return names.toString();
    }
}
