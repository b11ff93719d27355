/*
 * Keeps one process-wide loader that holds the context it was first created with.
 */
package com.braratec.apps.lib.ui;

import android.content.Context;

public class AsyncThumbnailLoader  {

	private static final String TAG = "atl";
	private static final boolean DEBUG = false;
	private Context mContext;
	private static AsyncThumbnailLoader sLoader = null;
	
	private AsyncThumbnailLoader(Context context) {
		mContext = context;
	}
	
	/**
	 * Later calls return that instance and ignore their context.
	 */
	public static synchronized AsyncThumbnailLoader getLoader(Context context) {
		if (sLoader == null) {
			sLoader = new AsyncThumbnailLoader(context);
		}
		return sLoader;
	}
	
	
}
