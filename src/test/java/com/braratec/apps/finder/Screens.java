/*
 * Screenshot runs rather than assertions. Each test prepares the host with Host.setUp, starts an
 * activity and waits for it to load. show then idles the main looper, prints every visible
 * non-empty text in view-tree order and draws the decor view into a PNG. The fixed qualifiers give
 * every run the same 360x640 dp hdpi screen, and native graphics mode makes the drawing produce
 * real pixels.
 */
package com.braratec.apps.finder;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.braratec.apps.finder.ui.HomeActivity;
import com.rallator.ui.ShortcutViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts one screen as a user would see it, prints its texts and writes target/screens/NAME.png.
 * Run from the README: mvn -q test -Dtest=Screens#home (or #shortcuts).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class Screens {

    @Test
    public void home() throws Exception {
        Host.setUp();
        show("home", Robolectric.buildActivity(HomeActivity.class).setup().get());
    }

    @Test
    public void shortcuts() throws Exception {
        Host.setUp();
        // Eighteen apps, more than one page of sixteen, so the pager gets a second page.
        String[] labels = {"Calendar", "Camera", "Clock", "Contacts", "Gallery", "Maps", "Mail",
                "Music", "Notes", "Phone", "Photos", "Radio", "Settings", "Store", "Tasks",
                "Videos", "Weather", "Wallet"};
        for (String label : labels) {
            installLauncherApp("com.example." + label.toLowerCase(), label);
        }
        Activity activity = Robolectric.buildActivity(ShortcutViewActivity.class).setup().get();
        // Polls up to 50 times, 100 ms apart, giving background loading about five seconds; if it
        // never finishes, the screen is captured anyway.
        for (int i = 0; i < 50 && !loaded(activity); i++) {
            Thread.sleep(100);
            // Idling runs what worker threads have posted to the main thread.
            shadowOf(activity.getMainLooper()).idle();
        }
        show("shortcuts", activity);
    }

    /** Adds a package with one launcher activity to Robolectric's package manager. */
    public static void installLauncherApp(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // ApplicationInfo.loadLabel returns nonLocalizedLabel as is when it is set.
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.name = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        // The MAIN plus LAUNCHER filter is what makes the app appear in a query for launchable
        // activities.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addActivityIfNotPresent(main);
        // The shadow method declares a checked exception, which is rethrown unchecked so callers
        // need no throws clause.
        try {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .addIntentFilterForActivity(main, filter);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean loaded(Activity activity) {
        View loading = activity.findViewById(R.id.loading_view);
        // A missing loading view counts as not loaded, so the poll keeps waiting.
        return loading != null && loading.getVisibility() != View.VISIBLE;
    }

    private static void show(String name, Activity activity) throws Exception {
        // Runs pending layout and posted work so the tree is measured before it is printed and
        // drawn.
        shadowOf(activity.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + " ==");
        print(root);
        // At hdpi (1.5x) the 360x640 dp screen is 540x960 px.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory of the test run.
        File out = new File("target/screens/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("== wrote " + out.getAbsolutePath());
    }

    private static void print(View view) {
        // An invisible or gone view is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
