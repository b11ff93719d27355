package com.braratec.apps.lib.icon;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.braratec.apps.lib.manager.IResources;
import com.braratec.apps.lib.util.PreLoader;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Exposes one IconCache through IResources and, on load, fills it ahead of time on the PreLoader
 * pool. It does this by resolving the icon of every launcher activity. get returns the cache at
 * once, whether or not that filling has finished, and unload does nothing.
 */
public class IconAccesser implements IResources<IconCache> {

	private Context mContext = null;

	private PreLoader mLoader = null;

	public IconAccesser(Context context){
		mContext = context;
		mLoader = PreLoader.getInstance();
		mIconCache = new IconCache(mContext);
	}

	@Override
	public void load() {
		// Without a loader instance, load does nothing and icons are resolved only when first
		// asked for.
		if(mLoader != null) {
			Task task = new Task(mContext, mIconCache);
			mLoader.submit(task);
		}
	}

	@Override
	public void unload() {
	}

	private IconCache mIconCache = null;

	@Override
	public IconCache get() {
		return mIconCache;
	}

	/**
	 * Lists the activities that match ACTION_MAIN with CATEGORY_LAUNCHER and asks the cache for
	 * each one's icon; each miss is loaded and stored. It returns "DONE", or null if any exception
	 * stops the loop part way.
	 */
	private static class Task implements Callable<String> {

		private Context mContext;
		private IconCache mIconCache;
		public Task(Context context, IconCache iconcache) {
			mContext = context;
			mIconCache = iconcache;
		}

		@Override
		public String call() {
			String result = null;
			PackageManager pm = mContext.getApplicationContext().getPackageManager();

			try{
				final Intent mainIntent = new Intent(Intent.ACTION_MAIN);
				mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

				List<ResolveInfo> infos = pm.queryIntentActivities(mainIntent, PackageManager.GET_META_DATA);
				for(ResolveInfo info : infos) {
					mIconCache.getIconDrawable(info);
				}

				result = "DONE";
			}catch(Exception e){
			}

			return result;
		}
	}
}
