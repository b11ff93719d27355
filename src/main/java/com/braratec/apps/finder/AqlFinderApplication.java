/*
 * Application entry point. On creation it builds and initialises the app's resource set, registers
 * it as the source for the shared ResourceManager, and then loads level R_0.
 */
package com.braratec.apps.finder;

import android.app.Application;

import com.braratec.apps.lib.manager.ResourceManager;
import com.braratec.apps.lib.util.SystemUtils;

public class AqlFinderApplication extends Application {
    private static final String TAG = "afa";
    private static final boolean DEBUG = AppEnv.DEBUG;

    private String mCurrentProcessName;

	private AqlFinderResources mResources;

    @Override
    public void onCreate() {
        SystemUtils.getCurrentProcessName();
        super.onCreate();
        
        // init must run before setSrc and loadResourceOn, because getResourcesOn returns null for
        // every level until init fills the map.
        mResources = new AqlFinderResources(this);
        mResources.init();
        
        ResourceManager.getInstance(this).setSrc(mResources);
        // Level R_0 holds the icon and trash accessors.
        ResourceManager.getInstance(this).loadResourceOn(AqlFinderResources.R_0);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

}
