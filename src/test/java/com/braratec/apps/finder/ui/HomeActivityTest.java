/*
 * Starts HomeActivity on fresh storage and checks the title of the root page and its rows, which
 * are the categories plus one storage entry.
 */
package com.braratec.apps.finder.ui;

import com.braratec.apps.finder.Host;
import com.braratec.apps.finder.Ui;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    @Test
    public void startShowsRootPageWithCategoriesAndStorage() {
        HomeActivity activity = Ui.home();
        assertEquals("Home", Ui.title(activity));
        assertEquals("[APKs, Documents, Images, Music, SD card_0, Videos]",
                Ui.rows(activity).toString());
    }
}
