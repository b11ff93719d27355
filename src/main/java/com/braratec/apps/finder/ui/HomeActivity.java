/*
 * Hosts the file-explorer screen: it sets up the toolbar, a left navigation drawer with language
 * and about dialogs, and a workspace that a local broadcast can fill with a new FileFragment. Two
 * sources of back-stack depth decide the toolbar icon: the support FragmentManager's back stack
 * and the "sham" count reported by the BackStackHandler listener. When both are zero the icon
 * animates to a burger and opens the drawer; otherwise it animates to an arrow and acts as back.
 * Back presses go first to onTopBackPressed to close the drawer, then to onBottomBackPressed,
 * which needs two presses within a second to leave the root screen. An interstitial ad is
 * requested on creation, with a bounded number of retries kept in static counters.
 */
package com.braratec.apps.finder.ui;

import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.braratec.apps.finder.R;
import com.braratec.apps.lib.ui.BackStackHandler;
import com.braratec.apps.lib.ui.BaseActivity;
import com.obtevo.LanguageSetDialog;
import com.obtevo.NormalDialog;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.appevents.AppEventsLogger;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class HomeActivity extends BaseActivity {
	public static final String TAG = HomeActivity.class.getSimpleName();
	public static final boolean DEBUG = false;

	/**
	 * Set to the latest instance in onCreate, cleared when that instance is destroyed.
	 */
	public static HomeActivity m_this = null;
	/**
	 * Replaced on every showInterstitial call and destroyed in onDestroy, so at most one ad from
	 * this activity is alive at a time.
	 */
	private InterstitialAd interstitialAd;
	/**
	 * Static, so the retry count is shared by all instances and reset to 0 on each onCreate.
	 */
	private static int m_RequestCount;
	private static int m_maxRequestCount;


	private DrawerArrowDrawable mArrowDrawable;
	private FragmentManager mFragmentManager;
	private Toolbar mToolbar;
	private DrawerLayout mDrawerLayout;
	private Context mActivity;
	private View mBg;
	private FileFragment mFF;

	private TextView mLanguage;
	private TextView mAbout;
	/**
	 * Guards the two icon animations so a repeated request for the state already shown does not
	 * restart the animation.
	 */
	private boolean isBurgerShown = true;
	/**
	 * Set false as soon as the drawer starts sliding, not only when it is fully open, so a back
	 * press during a drag can still close it.
	 */
	private boolean isDrawerClosed = true;
	/**
	 * Last state reported by DrawerLayout.
	 */
	private int mDrawerState = DrawerLayout.STATE_IDLE;
	private SystemBarTintManager tintManager;

	private LinearLayout languageItem;
	private LinearLayout aboutItem;
	/**
	 * Counts root-level back presses; the MSG_RESET_COUNTER message clears it one second after the
	 * last press that did not exit.
	 */
	private int mBackKeyCounter = 0;
	private Toast mToast;

	private static final int MSG_RESET_COUNTER = 0;
	// Back presses needed to leave from the root screen
	private static final int TH_COUNTER = 2;

	/**
	 * Latest size reported by the BackStackHandler listener; it is read together with the fragment
	 * back stack size wherever root level is checked.
	 */
	private int shamStackCount;

	private BroadcastReceiver mReceiver;

	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		return super.onCreateView(parent, name, context, attrs);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_activity);

		mActivity = this;
		m_this = this;
		m_RequestCount = 0;
		m_maxRequestCount = 5;

		mToast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
		mArrowDrawable = new DrawerArrowDrawable(HomeActivity.this);
		mArrowDrawable.setColor(Color.WHITE);

		mFragmentManager = getSupportFragmentManager();
		mFragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {

			@Override
			public void onBackStackChanged() {
				// Root level means both stacks are empty, which gives the burger icon; any entry
				// in either stack gives the arrow.
				if (HomeActivity.this.mFragmentManager.getBackStackEntryCount() == 0 && shamStackCount == 0) {
					arrow2Buger();
				} else {
					buger2Arrow();
				}
			}
		});

		initViews();

		// Only this one action is handled; the receiver is registered on the local broadcast
		// manager, so only broadcasts sent through that manager reach it.
		final IntentFilter filter = new IntentFilter();
		filter.addAction("com.braratec.apps.finder.ACTION_OPEN_EXPLORER");

		mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				if (action.equals("com.braratec.apps.finder.ACTION_OPEN_EXPLORER")) {
					final String path = intent.getStringExtra("action.open.explorer.open.path");
					final FragmentTransaction transaction = mFragmentManager.beginTransaction();
					final FileFragment ff = new FileFragment();
					final Bundle bundle = new Bundle();
					// A missing path extra falls back to this fixed value, so the new FileFragment
					// always receives a non-null path.
					bundle.putString("action.open.explorer.open.path", path != null ? path : "scan://RP");
					ff.setArguments(bundle);
					// Replacing the workspace with a back-stack entry lets Back return to the
					// previous fragment, and the listener above switches the icon to an arrow.
					transaction.replace(R.id.ha_workspace, ff);
					transaction.addToBackStack(null);
					transaction.commit();
				}
			}
		};
		// Unregistered in onDestroy.
		mLocalBroadcastManager.registerReceiver(mReceiver, filter);

		addBackStackStateListener(mBackStackStateListener);

		showInterstitial();

		getHashKey();
	}

	/**
	 * For each signing certificate, logs a Base64 SHA digest, then logs all certificates as one
	 * concatenated char string; lookup and digest exceptions are caught and nothing is logged for
	 * them.
	 */
	private void getHashKey(){
		try {
			PackageInfo info = getPackageManager().getPackageInfo(
					getPackageName(),
					PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				String KeyHash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
				Log.d("KeyHash:", "KeyHash:"+KeyHash);
				Log.d("FaceBook HashKey:",KeyHash+"");
			}
			StringBuilder text = new StringBuilder();
			for (Signature signature : info.signatures) {
				text.append(signature.toCharsString());
			}
			String c = text.toString();
			Log.d("Sign", "Sign: " + c);
		} catch (PackageManager.NameNotFoundException e) {

		} catch (NoSuchAlgorithmException e) {

		}
	}

	/**
	 * Each call releases the previous interstitial, creates a new one and shows it as soon as it
	 * loads.
	 */
	private void showInterstitial(){
		// A previous ad, including the one that just failed when this is called from onError, is
		// destroyed before it is replaced.
		if(interstitialAd != null){
			interstitialAd.destroy();
		}

		interstitialAd = new InterstitialAd(this, "YOUR_PLACEMENT_ID");



		// Set listeners for the Interstitial Ad
		interstitialAd.setAdListener(new InterstitialAdListener() {
			@Override
			public void onInterstitialDisplayed(Ad ad) {
				// Interstitial displayed callback
			}

			@Override
			public void onInterstitialDismissed(Ad ad) {
				// Interstitial dismissed callback
			}

			@Override
			public void onError(Ad ad, AdError adError) {
				// Ad error callback
				Log.d("Interstitial",adError.getErrorMessage()+"");

				// Retries while the count is at most 5: failures at counts 0 through 5 each retry,
				// so six retries follow a first failure; the failure at count 6 resets the count
				// to 0 and drops the ad.
				if(m_RequestCount <= m_maxRequestCount){
					showInterstitial();
					m_RequestCount++;
				}else{
					m_RequestCount = 0;
					if(interstitialAd != null){
						interstitialAd.destroy();
						interstitialAd = null;
					}
				}

			}

			// The ad is shown as soon as loading finishes, without waiting for any user action.
			@Override
			public void onAdLoaded(Ad ad) {
				// Show the ad when it's done loading.
				interstitialAd.show();
			}

			@Override
			public void onAdClicked(Ad ad) {
				// Ad clicked callback
			}

			@Override
			public void onLoggingImpression(Ad ad) {
				// Ad impression logged callback
			}
		});

		interstitialAd.loadAd();
	}

	@Override
	public void onResume() {
		super.onResume();
		AppEventsLogger.activateApp(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		AppEventsLogger.deactivateApp(this);
	}

	@Override
	public void onDestroy() {
		// The receiver and the back-stack listener registered in onCreate are removed here.
		mLocalBroadcastManager.unregisterReceiver(mReceiver);
		removeBackStackStateListener(mBackStackStateListener);
		if(interstitialAd != null){
			interstitialAd.destroy();
		}
		// Only cleared when it still points to this instance, so a newer instance already created
		// is not lost.
		if(m_this == this){
			m_this = null;
		}
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private void initViews() {
		mToolbar = (Toolbar) findViewById(R.id.toolbar1);
		mBg = findViewById(R.id.bg);

		mLanguage = (TextView) findViewById(R.id.lan);
		mAbout = (TextView) findViewById(R.id.abt);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer);
		// mDrawerState records the drawer's last state here, which onTopBackPressed uses to close
		// a drawer that is still being dragged or settling.
		mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {

			@Override
			public void onDrawerStateChanged(int newState) {
				mDrawerState = newState;
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				isDrawerClosed = false;
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				isDrawerClosed = false;
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				isDrawerClosed = true;
			}
		});
		aboutItem = (LinearLayout) findViewById(R.id.about_item);
		languageItem = (LinearLayout) findViewById(R.id.language_item);
		aboutItem.setOnClickListener(drawerItemOnClickListener);
		languageItem.setOnClickListener(drawerItemOnClickListener);
		mToolbar.setTitle(R.string.toolbar_explorer);
		mToolbar.setTitleTextColor(Color.WHITE);
		mToolbar.setNavigationIcon(mArrowDrawable);
		setSupportActionBar(mToolbar);
		mToolbar.setNavigationOnClickListener(mNavigationClickListener);
		// Looks up the fragment that is declared in the layout under R.id.entry_fragment.
		mFF = (FileFragment) mFragmentManager.findFragmentById(R.id.entry_fragment);
	}

	private View.OnClickListener mNavigationClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// An arrow icon means there is something to pop in either stack, so the tap acts as
			// Back; at root level the tap opens the drawer.
			if (mFragmentManager.getBackStackEntryCount() != 0 || !getInterrupterList().isEmpty()) {
				onBackPressed();
			} else {
				mDrawerLayout.openDrawer(Gravity.LEFT);
			}
		}
	};

	private View.OnClickListener drawerItemOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.language_item: {
					// The keys 0 to 3 are the item indices passed to LanguageSetDialog; index 3
					// uses a localized label for automatic selection.
					Map<Integer, String> items = new HashMap<Integer, String>();
					items.put(0, "中文简体");
					items.put(1, "中文繁體");
					items.put(2, "English");
					items.put(3, getString(R.string.language_auto));
					final LanguageSetDialog d = new LanguageSetDialog(mActivity, items);
					d.setTitle(getString(R.string.language_title));
					d.show();
				}
				break;
				case R.id.about_item: {
					final NormalDialog d = new NormalDialog(mActivity);
					d.setCanceledOnTouchOutside(true);
					d.setTitle(getString(R.string.about_us));
					d.setMessage(getString(R.string.about_us_content));
					d.setCancelButtonVisibility(View.GONE);
					d.setOnDialogButtonClickClickListener(new NormalDialog.OnDialogButtonClickClickListener() {

						@Override
						public void onOkClick() {
							d.dismiss();
						}

						@Override
						public void onCancelClick() {
						}
					});
					d.show();
				}
				break;
				default:
					break;
			}
		}
	};

	@Override
	public void init() {
		// Called by BaseActivity; it only applies the window styling.
		initWindow();
	}

	/**
	 * Animates DrawerArrowDrawable progress from 1 (arrow) down to 0 (burger) over 200 ms; the
	 * flag is set at the start, so a second call during the animation does nothing.
	 */
	public void arrow2Buger() {
		if (!isBurgerShown) {
			final ValueAnimator animation = ValueAnimator.ofFloat(1, 0);
			animation.setDuration(200);
			animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					final Float v = (Float) animation.getAnimatedValue();
					mArrowDrawable.setProgress(v);
				}
			});
			animation.start();
			isBurgerShown = true;
		}
	}

	/**
	 * Reverse of arrow2Buger: progress 0 to 1 over 200 ms, ending at the arrow.
	 */
	public void buger2Arrow() {
		if (isBurgerShown) {
			final ValueAnimator animation = ValueAnimator.ofFloat(0, 1);
			animation.setDuration(200);
			animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					final Float v = (Float) animation.getAnimatedValue();
					mArrowDrawable.setProgress(v);
				}
			});
			animation.start();
			isBurgerShown = false;
		}
	}

	private void initWindow() {
		// From KitKat on, status and navigation bars are made translucent with fully transparent
		// tint, so mBg shows behind them and onStatusBarColor sets their visible color.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			tintManager = new SystemBarTintManager(HomeActivity.this);
			tintManager.setStatusBarAlpha(0);
			tintManager.setNavigationBarAlpha(0);
			tintManager.setNavigationBarTintEnabled(true);
			tintManager.setStatusBarTintEnabled(true);
		}
	}

	@Override
	public void onStatusBarColor(int color) {
		mBg.setBackgroundColor(color);
	}

	/**
	 * Updates the sham count from each push and pop and applies the same root-level test as the
	 * FragmentManager listener.
	 */
	private BackStackHandler.BackStackStateListener mBackStackStateListener = new BackStackHandler.BackStackStateListener() {

		@Override
		public void onBackStackPushed(BackStackHandler.BackKeyInterrupter interrupter, int shamSize) {
			shamStackCount = shamSize;
			if (mFragmentManager.getBackStackEntryCount() == 0 && shamStackCount == 0) {
				arrow2Buger();
			} else {
				buger2Arrow();
			}
		}

		@Override
		public void onBackStackPoped(BackStackHandler.BackKeyInterrupter interrupter, int shamSize) {
			shamStackCount = shamSize;
			if (mFragmentManager.getBackStackEntryCount() == 0 && shamStackCount == 0) {
				arrow2Buger();
			} else {
				buger2Arrow();
			}
		}
	};

	@Override
	public boolean onTopBackPressed() {
		boolean result = false;
		// Returns true to consume the press only when it closed the drawer; a drawer that is open
		// or not idle is closed, and false lets the press reach the lower handlers.
		if (!isDrawerClosed) {
			if (mDrawerLayout.isDrawerOpen(Gravity.LEFT) || mDrawerState != DrawerLayout.STATE_IDLE) {
				mDrawerLayout.closeDrawer(Gravity.LEFT);
				result = true;
			}
		}
		return result;
	}

	@Override
	public void onBottomBackPressed() {
		// At root level: the first press takes the counter from 0 to 1, shows the toast and raises
		// it to 2; a second press within one second makes it 3, which is at least TH_COUNTER, so
		// the counter is reset and the exit runs. Below root level the press goes straight to the
		// base class.
		if (mFragmentManager.getBackStackEntryCount() == 0 && shamStackCount == 0) {
			mBackKeyCounter++;
			if (mBackKeyCounter >= TH_COUNTER) {
				mBackKeyCounter = 0;
				super.onBottomBackPressed();
			} else {
				showToast(getString(R.string.press_to_exit));
				mBackKeyCounter++;
				mUIHandler.removeMessages(MSG_RESET_COUNTER);
				// Any earlier pending reset is removed first, so the one-second window starts from
				// the latest press.
				mUIHandler.sendEmptyMessageDelayed(MSG_RESET_COUNTER, 1000L);
			}
		} else {
			super.onBottomBackPressed();
		}
	}

	private void showToast(String msg) {
		mToast.setText(msg);
		mToast.show();
	}

	private Handler mUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_RESET_COUNTER: {
					mBackKeyCounter = 0;
				}
				break;
				default:
					break;
			}

		}
	};

	@Override
	public void onLocaleChanged() {
		// The drawer labels are reloaded from resources so they follow the newly set language.
		mLanguage.setText(R.string.language);
		mAbout.setText(R.string.about);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

}
