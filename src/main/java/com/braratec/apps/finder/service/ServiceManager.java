/*
 * Process-wide singleton that builds one ExplorerServiceManager from the application context on
 * first use, which starts binding to the explorer service at once; getExplorerService returns that
 * same instance.
 */
package com.braratec.apps.finder.service;

import android.content.Context;

public final class ServiceManager {

	private final static boolean DEBUG = false;
	private final static String TAG = ServiceManager.class.getSimpleName();
	// singleton
	private static ServiceManager sInstance;
	// buss model
	private Context mContext;
	private ExplorerServiceManager mESM;

	private ServiceManager(Context context) {
		this.mContext = context.getApplicationContext();
		init();
	}

	/**
	 * Synchronized so concurrent first calls create one instance and bind only once.
	 */
	public static synchronized ServiceManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new ServiceManager(context);
		}
		return sInstance;
	}

	private void init() {
		mESM = new ExplorerServiceManager(mContext);
	}

	public ExplorerServiceManager getExplorerService() {
		return mESM;
	}

}
