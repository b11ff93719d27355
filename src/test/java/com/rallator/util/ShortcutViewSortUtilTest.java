/*
 * Checks the three in-place sorts of ShortcutViewSortUtil on one list of three apps. Their label,
 * package and colour orders all differ, so each sort must give a distinct order.
 */
package com.rallator.util;

import com.rallator.bean.AppInfo;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class ShortcutViewSortUtilTest {

    @Test
    public void sortsByLabelCollatedByPackageAndByIconColour() {
        List<AppInfo> apps = new ArrayList<AppInfo>(Arrays.asList(app("banana", "c.b",
                0xFF2196F3), app("Cherry", "a.c", 0), app("apple", "b.a", 0xFFF44336)));

        ShortcutViewSortUtil.sortByAppName(apps);
        // Case is ignored: a plain String compare would put Cherry first, since 'C' sorts before
        // 'a'.
        assertEquals("apple banana Cherry", labels(apps));
        ShortcutViewSortUtil.sortByPkgName(apps);
        assertEquals("Cherry apple banana", labels(apps));
        // Opaque colours are negative ints, so they come before 0 (an icon with no vibrant one).
        ShortcutViewSortUtil.sortByIconColor(apps);
        // As ints, 0xFF2196F3 is -14575885 and 0xFFF44336 is -769226, so ascending order is
        // banana, apple, Cherry.
        assertEquals("banana apple Cherry", labels(apps));
    }

    private static AppInfo app(String label, String pkg, int color) {
        AppInfo app = new AppInfo();
        app.label = label;
        app.packageName = pkg;
        app.iconColor = color;
        return app;
    }

    private static String labels(List<AppInfo> apps) {
        StringBuilder s = new StringBuilder();
        for (AppInfo app : apps) {
            s.append(s.length() == 0 ? "" : " ").append(app.label);
        }
        return s.toString();
    }
}
