/*
 * Gives every subclass a receiver for the app's locale-changed local broadcast. It is registered
 * in onCreate and removed in onDestroy, so the callback can run at any time the fragment exists,
 * with or without a view. Subclasses implement onLocaleChanged to reapply localized strings.
 */
package com.braratec.apps.finder.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the app's fragments. It listens for the locale-changed local broadcast from onCreate to
 * onDestroy and tells the subclass through onLocaleChanged.
 */
public abstract class BaseFragment extends Fragment {

	/**
	 * Same action as BaseActivity's receiver. The activity registers first, so its locale is
	 * already reloaded when a fragment relabels.
	 */
	private BroadcastReceiver mLocaleReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter holds only this action, so the check only guards against some other
			// intent reaching the receiver.
			if (intent.getAction()
					.equals("com.braratec.apps.finder.BROADCAST_LOCALE_CHANGED")) {
				onLocaleChanged();
			}
		}
	};

	private LocalBroadcastManager mLocalBroadcastManager = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.braratec.apps.finder.BROADCAST_LOCALE_CHANGED");
		// LocalBroadcastManager delivers only within this app's process.
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		// Unregistered in onDestroy; the two calls must stay paired.
		mLocalBroadcastManager.registerReceiver(mLocaleReceiver, filter);
	}

	@Override
	public void onDestroy() {
		mLocalBroadcastManager.unregisterReceiver(mLocaleReceiver);
		super.onDestroy();
	}

	/**
	 * Called on the main thread after the saved locale changed, to reload visible texts.
	 */
	public abstract void onLocaleChanged();
}
