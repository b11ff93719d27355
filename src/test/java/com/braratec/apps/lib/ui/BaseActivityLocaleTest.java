/*
 * Runs HomeActivity under a zh-TW device configuration and sets several locales through
 * LocaleManager. For each one it checks the string saved in app.settings, the locale the
 * activity's resources then use, and a translated string. Clearing LocaleManager's singleton in
 * setUp makes each test start from a fresh instance.
 */
package com.braratec.apps.lib.ui;

import android.content.Context;

import com.braratec.apps.finder.Host;
import com.braratec.apps.finder.R;
import com.braratec.apps.finder.Ui;
import com.braratec.apps.finder.service.LocaleManager;
import com.braratec.apps.finder.ui.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;

import static org.junit.Assert.assertEquals;

/** The locale string LocaleManager saves, as BaseActivity.loadLocale reads it back. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityLocaleTest {

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        // The singleton would otherwise keep state from an earlier test.
        ReflectionHelpers.setStaticField(LocaleManager.class, "sInstance", null);
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    public void savedLocaleIsReadBackAndNothingSavedMeansTheDevice() {
        HomeActivity a = Ui.home();
        assertEquals("語言", a.getString(R.string.language));
        // Each row holds the locale to set, the saved string, the resulting language tag, and
        // R.string.language in that locale. The saved form is language_country_variant with empty
        // parts kept, for example en__ for plain English; null saves "" and the device's zh-TW
        // applies again.
        Object[][] cases = {
                {new Locale("en"), "en__", "en", "Language"},
                {new Locale("zh", "CN"), "zh_CN_", "zh-CN", "语言"},
                {new Locale("en", "US", "POSIX"), "en_US_POSIX", "en-US-POSIX", "Language"},
                {null, "", "zh-TW", "語言"},
        };
        for (Object[] c : cases) {
            LocaleManager.getInstance(a).setLocale((Locale) c[0]);
            // Runs the work that setLocale posts to the main thread before anything is read.
            ShadowLooper.idleMainLooper();
            assertEquals(c[1], a.getSharedPreferences("app.settings", Context.MODE_PRIVATE)
                    .getString("app.settings.locale", null));
            assertEquals(c[2], a.getResources().getConfiguration().getLocales().get(0).toLanguageTag());
            assertEquals(c[3], a.getString(R.string.language));
        }
    }
}
