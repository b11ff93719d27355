/*
 * Process-wide singleton that stores a chosen Locale in the private app.settings preferences and
 * announces the change with a local broadcast. The value is language, country and variant joined
 * by underscores, for example en_US_ for English in the US with no variant, or an empty string for
 * null.
 */
package com.braratec.apps.finder.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Locale;

public final class LocaleManager {

	private final static boolean DEBUG = false;
	private final static String TAG = LocaleManager.class.getSimpleName();
	// singleton
	private static LocaleManager sInstance;
	// buss model
	private Context mContext;
	private LocalBroadcastManager mLocalBroadcastManager;

	private LocaleManager(Context context) {
		this.mContext = context.getApplicationContext();
		init();
	}

	public static synchronized LocaleManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new LocaleManager(context);
		}
		return sInstance;
	}

	private void init() {
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(mContext);
	}

	public void setLocale(Locale locale) {
		String locale_str = "";
		if (locale != null) {
			String language = locale.getLanguage();
			String country = locale.getCountry();
			String variant = locale.getVariant();
			locale_str = language + "_" + country + "_" + variant;
		}
		SharedPreferences prefs = mContext.getSharedPreferences("app.settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("app.settings.locale", locale_str);
		// commit() writes synchronously before the broadcast, so receivers that read the
		// preference see the new value.
		editor.commit();
		// broadcast
		Intent msg = new Intent("com.braratec.apps.finder.BROADCAST_LOCALE_CHANGED");
		mLocalBroadcastManager.sendBroadcast(msg);
	}

}
