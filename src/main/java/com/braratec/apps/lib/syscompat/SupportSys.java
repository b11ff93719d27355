/*
 * Gives the app one shared entry point for reading file metadata. The first getInstance call picks
 * an ISys implementation by API level, and stat passes every request on to it.
 */
package com.braratec.apps.lib.syscompat;

import android.content.Context;
import android.os.Build;

import com.braratec.apps.lib.syscompat.model.FileStat;
import com.braratec.apps.lib.syscompat.model.ISys;

public class SupportSys {

	private static final String TAG = SupportSys.class.getSimpleName();
	private static final boolean DEBUG = false;
	private static SupportSys sSupportSys = null;
	private ISys mSys = null;
	
	private Context mContext = null;
	
	private SupportSys(Context context, String rootpath) {
		mContext = context.getApplicationContext();
		
		int apilevel = Build.VERSION.SDK_INT;
		// SDK_INT above KITKAT_WATCH (20) means API 21 or later, which gets SysV21; for example,
		// SDK 19 or 20 gets SysV8.
		if (apilevel > Build.VERSION_CODES.KITKAT_WATCH) {
			mSys = new SysV21();
		}
		else {
			mSys = new SysV8();
		}
	}
	
	/**
	 * Later calls return the first instance and ignore their arguments.
	 */
	public static synchronized SupportSys getInstance(Context context, String rootpath) {
		if (sSupportSys == null) {
			sSupportSys = new SupportSys(context, rootpath);
		}
		return sSupportSys;
	}
	
	public FileStat stat(String path, String opath, String name, boolean toCache) {
		return mSys.stat(path, opath, name, toCache);
	}
	
}
