package com.braratec.apps.finder.ui;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.braratec.apps.finder.Host;
import com.braratec.apps.finder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    /** Rows of the page list that is on top, as the user reads them. */
    static List<String> rows(HomeActivity activity) {
        shadowOf(activity.getMainLooper()).idle();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.ff_cardlist);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.name);
            names.add(name.getText().toString());
        }
        return names;
    }

    @Test
    public void startShowsRootPageWithCategoriesAndStorage() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar1);
        assertEquals("Home", toolbar.getTitle().toString());
        assertEquals("[APKs, Documents, Images, Music, SD card_0, Videos]",
                rows(activity).toString());
    }
}
