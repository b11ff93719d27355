/*
 * Process-wide front for one root shell. require starts the shell once, and the shell reports
 * through mRootCallback, which sets isRooted. Both exec variants run commands only after require
 * and a positive report. reRequire swaps in a fresh shell for another attempt.
 */
package com.braratec.apps.lib.root;

import android.content.Context;

import java.util.List;

public class RootManager {

	private static final boolean DEBUG = RootConfig.DEBUG;

	private static final String TAG = "rm";

	private static RootManager sInstance = null;

	private boolean isRequired = false;

	/**
	 * Volatile because the shell's callback writes it from the shell's daemon thread while callers
	 * read it on their own threads.
	 */
	private volatile boolean isRooted = false;

	private Context mContext;

	private IRoot mRoot;

	private IRoot.RootCallback mRootCallback = new IRoot.RootCallback() {
		@Override
		public void onResult(boolean hasRoot) {
			isRooted = hasRoot;
		}
	};

	private RootManager(Context context) {
		mContext = context.getApplicationContext();
		mRoot = RootShell.getIRoot(context);
		mRoot.setCallback(mRootCallback);
	}

	public void require() {
		if (!isRequired) { 
			if (mRoot != null) {
				mRoot.start(); 
			}
			isRequired = true;
		}
	}

	/**
	 * Stops the current shell and builds a fresh one, because a RootShell cannot be started twice,
	 * then starts it. isRooted keeps its old value until the new shell reports.
	 */
	public void reRequire() {
		mRoot.stop();
		mRoot = RootShell.getIRoot(mContext);
		mRoot.setCallback(mRootCallback);
		isRequired = false;
		require();
	}


	public boolean exec(String cmd, List<String> results) {
		return isRequired && isRooted && mRoot != null ? mRoot.syncExec(cmd, results) : false;
	}

	/**
	 * When the shell is not started or not rooted, the callback is never called, so the caller
	 * receives no failure result.
	 */
	public void exec(String cmd, IRoot.ExecCallback callback) {
		if (isRequired && isRooted && mRoot != null)
			mRoot.asyncExec(cmd, callback);
	}

	public boolean isGained() {
		return isRooted;
	}

	/**
	 * Only the first call's context is used; later calls return the same instance.
	 */
	public static synchronized RootManager getRootManager(Context context) {
		if (null == sInstance)
			sInstance = new RootManager(context);
		return sInstance;
	}
}
