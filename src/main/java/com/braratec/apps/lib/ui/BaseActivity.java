/*
 * Base activity that applies a locale saved in preferences, applies it again when a local
 * broadcast announces a change, and sends back presses through a stack of BackKeyInterrupter
 * entries before the default behaviour. Subclasses supply init, onLocaleChanged and
 * onTopBackPressed. onCreate registers the receiver and loads the locale before init, and
 * onDestroy unregisters it. Each push or pop is reported to the registered listeners with the new
 * stack size.
 */
package com.braratec.apps.lib.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public abstract class BaseActivity extends ActionBarActivity implements BackStackHandler {

	private static final String TAG = "ba";
	private static final boolean DEBUG = false;
	
	/**
	 * On the locale-changed action it first applies the saved locale again and only then lets the
	 * subclass refresh, so onLocaleChanged sees the new configuration.
	 */
	private BroadcastReceiver mLocaleReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction()
					.equals("com.braratec.apps.finder.BROADCAST_LOCALE_CHANGED")) {
				loadLocale();
				onLocaleChanged();
			}
		}
	};

	protected LocalBroadcastManager mLocalBroadcastManager = null;
	
    private Context mContext;
    
    /**
     * Used as a stack whose top is the last element, which onBackPressed removes first.
     */
    private List<BackKeyInterrupter> mInterrupterList = new ArrayList<BackKeyInterrupter>(); 
    private List<BackStackStateListener> mBackStackStateListeners = new ArrayList<BackStackStateListener>();
    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// mContext must be set before loadLocale, which reads preferences through it.
		mContext = this;	
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.braratec.apps.finder.BROADCAST_LOCALE_CHANGED");
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        mLocalBroadcastManager.registerReceiver(mLocaleReceiver, filter);
		
		loadLocale();
		// init runs after the locale is applied, so the resources it loads use the saved language.
		init();
	}

	@Override
	protected void onDestroy() {
        mLocalBroadcastManager.unregisterReceiver(mLocaleReceiver);
		super.onDestroy();
	}
	

	public abstract void onLocaleChanged();
	
	public abstract void init();
	
	@Override
	public void pushInterrupter(BackKeyInterrupter backKeyInterrupter) {
		if (backKeyInterrupter != null) {
			mInterrupterList.add(backKeyInterrupter);
			if (mBackStackStateListeners != null) {
				for (BackStackStateListener listener : mBackStackStateListeners) {
					listener.onBackStackPushed(backKeyInterrupter, mInterrupterList.size());
				}
			}
		}
	}
	
	public abstract boolean onTopBackPressed();
	
	public void onBottomBackPressed() {
		super.onBackPressed();
	};

	/**
	 * The subclass gets the press first. If it does not take it, the top interrupter is popped and
	 * listeners are told. If interrupt returns true, the press stops there; otherwise the default
	 * back action runs and after is still called. With an empty stack only the default action
	 * runs.
	 */
	@Override
	public void onBackPressed() {
		if (! onTopBackPressed()) {
			BackKeyInterrupter interrupter = null;
			if (mInterrupterList.size() > 0) {
				interrupter = mInterrupterList.remove(mInterrupterList.size() - 1);
				if (interrupter != null) {
					if (mBackStackStateListeners != null) {
						for (BackStackStateListener listener : mBackStackStateListeners) {
							listener.onBackStackPoped(interrupter, mInterrupterList.size());
						}
					}
					
					if (interrupter.interrupt()) {
						interrupter.after();
						return;
					}
				}
			}
			onBottomBackPressed();
			if (interrupter != null) {
				interrupter.after();
			}
		}
	}

	
	
	/**
	 * Removes the last occurrence of the given interrupter, calls its interrupt and returns that
	 * result, telling listeners after the removal; after is not called here. Returns false if the
	 * interrupter is not in the stack.
	 */
	@Override
	public boolean popInterrupter(BackKeyInterrupter backKeyInterrupter) {
		int index = mInterrupterList.lastIndexOf(backKeyInterrupter);
		if (index >= 0) {
			BackKeyInterrupter interrupter = mInterrupterList.remove(index);
			if (interrupter != null) {
				boolean interrupt = interrupter.interrupt();
				if (mBackStackStateListeners != null) {
					for (BackStackStateListener listener : mBackStackStateListeners) {
						listener.onBackStackPoped(backKeyInterrupter, mInterrupterList.size());
					}
				}
				return interrupt;
			}
		}
		return false;
	}

	@Override
	public void addBackStackStateListener(BackStackStateListener listener) {
		if (listener != null) {
			mBackStackStateListeners.add(listener);
		}
	}

	@Override
	public void removeBackStackStateListener(BackStackStateListener listener) {
		if (listener != null) {
			mBackStackStateListeners.remove(listener);
		}
	}

	/**
	 * Removes every entry identical (==) to the argument without calling interrupt or after, and
	 * notifies listeners once even when nothing was removed.
	 */
	@Override
	public void popAllInterrupter(BackKeyInterrupter backKeyInterrupter) {
		for (Iterator<BackKeyInterrupter> iterator = mInterrupterList.iterator(); iterator.hasNext();) {
			BackKeyInterrupter interrupter = iterator.next();
			if (interrupter == backKeyInterrupter) {
				iterator.remove();
			}
		}
		if (mBackStackStateListeners != null) {
			for (BackStackStateListener listener : mBackStackStateListeners) {
				listener.onBackStackPoped(backKeyInterrupter, mInterrupterList.size());
			}
		}
	}
	
	public void onStatusBarColor(int color) {
	}

	/**
	 * Reads the saved locale string and writes it into this activity's resources configuration, so
	 * resources loaded afterwards use it.
	 */
	private void loadLocale() {
    	SharedPreferences sharedPreferences = mContext.getSharedPreferences(
    			"app.settings", Context.MODE_PRIVATE);
        String locale = sharedPreferences.getString("app.settings.locale", "");

        // E.g. "en_US" gives Locale("en", "US"), and "en" gives Locale("en"). Nothing saved ("")
        // and four or more parts fall back to the device default.
        String[] li = locale.isEmpty() ? new String[0] : locale.split("_");
        
        Resources res = getResources();
        // Change locale settings in the app.
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration configuration = res.getConfiguration();
        Locale loc;
        switch (li.length) {
		case 1:
			loc = new Locale(li[0]);
			break;
		case 2:
			loc = new Locale(li[0], li[1]);
			break;
		case 3:
			loc = new Locale(li[0], li[1], li[2]);
			break;
		default:
			loc = Locale.getDefault();
			break;
		}
        updateConfigurationLocale(configuration, loc);
        res.updateConfiguration(configuration, dm);
    }
    
    private void updateConfigurationLocale(Configuration configuration, Locale loc) {
		configuration.setLocale(loc);
	}

	/**
	 * Returns the live list, so changes made by the caller alter the stack without notifying
	 * listeners.
	 */
	public List<BackKeyInterrupter> getInterrupterList() {
		return mInterrupterList;
	}
	
}
