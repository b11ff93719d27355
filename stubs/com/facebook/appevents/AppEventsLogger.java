// Stand-in for the ad network SDK's analytics: there is nowhere to send app events here, so
// only whether the app is active is kept.
package com.facebook.appevents;

import android.content.Context;

/**
 * Records when the app comes to the front and leaves it.
 */
public class AppEventsLogger {
    private static boolean sActivated;

    /** The app came to the front. */
    public static void activateApp(Context context) {
        // Context unused; the SDK reads the app ID through it.
        sActivated = true;
    }

    /** The app left the front. */
    public static void deactivateApp(Context context) {
        sActivated = false;
    }
}
