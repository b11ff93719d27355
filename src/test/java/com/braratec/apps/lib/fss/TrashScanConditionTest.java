/*
 * Runs a FileScanner with TrashScanCondition over a temporary tree and checks which files the
 * bundled rules mark, with the rule's result as each file's dat. It then checks that the scan
 * saved rules in the default preferences under trashdata:cache. Finally it checks that TrashData
 * builds a rule from that cache directly.
 */
package com.braratec.apps.lib.fss;

import android.content.Context;
import android.preference.PreferenceManager;

import com.braratec.apps.finder.Host;
import com.braratec.apps.finder.Ui;
import com.braratec.apps.lib.fss.action.AsyncCondition;
import com.braratec.apps.lib.fss.action.ICondition;
import com.braratec.apps.lib.fss.data.TrashData;
import com.braratec.apps.lib.syscompat.SupportSys;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class TrashScanConditionTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // Prepares the app environment before the application context is used.
        Host.setUp();
    }

    /** The bundled rules mark tmp, cache and DCIM/.thumbnails under the root only. */
    @Test
    public void scanMatchesFilesOfRuleFoldersAndSavesConditionCache() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        File root = folder.newFolder("phone");
        // Only the rule folders at the root match. DCIM/d.jpg lies beside .thumbnails, and
        // docs/tmp/e.log has its tmp folder one level down, so both stay out, as does f.txt.
        for (String path : new String[] {"tmp/a.log", "Cache/sub/b.bin", "DCIM/.thumbnails/c.jpg",
                "DCIM/d.jpg", "docs/tmp/e.log", "f.txt"}) {
            FileScannerTest.touch(new File(root, path));
        }
        FileScannerTest.Recorder scan = new FileScannerTest.Recorder();
        new FileScanner(Collections.<String, ICondition>singletonMap(root.getPath(),
                new TrashScanCondition(context)), scan, SupportSys.getInstance(context, null),
                true).start();
        scan.await();
        // Each dat is the rst of the matching rule, for example tmp for tmp/a.log; Cache matches
        // even though it is written with a capital.
        assertEquals("[Cache/sub/b.bin=cache, DCIM/.thumbnails/c.jpg=thumbnails, tmp/a.log=tmp]",
                scan.found().toString());

        // The cache set is polled for, since it need not be saved yet when onFinish arrives.
        Ui.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return cache(context) != null;
            }
        });
        assertEquals(3, cache(context).size());
        TrashData data = new TrashData(context);
        data.loadData();
        // The key is used as it stands; the rule read back has tmp as its result.
        ICondition tmp = data.getData("fa816edb83e95bf0c8da580bdfd491ef");
        assertEquals("{\"sg\":{\"arg\":\"-1\",\"rst\":\"tmp\"}}", tmp.toString());
        // Read back from the cache, the condition is built at once, not queued on the database.
        assertFalse(tmp instanceof AsyncCondition);
    }

    /**
     * Returns null until the set has been saved.
     */
    private static Set<String> cache(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getStringSet("trashdata:cache", null);
    }
}
