package com.braratec.apps.lib.icon;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.braratec.apps.lib.util.CostCounter;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Resolves and remembers icons for installed packages, launcher activities and APK files that
 * aren't installed. Each lookup builds a CacheKey from a package name or archive path plus an icon
 * resource id. It returns the cached drawable if there is one, otherwise it loads the drawable at
 * the launcher large-icon density and stores it with putIfAbsent. A missing package, a missing
 * resource or an icon id of 0 falls back to the system default app icon. The map is concurrent, so
 * the warm-up task and callers on other threads can look up icons at the same time.
 */
public class IconCache {

	private static final boolean DEBUG = false;
	private static final String TAG = IconCache.class.getSimpleName();

	private static final int INITIAL_ICON_CACHE_CAPACITY = 50;

	private static final String RESOURCE_FILE_PREFIX = "icon_";

	private static final String EMPTY_CLASS_NAME = ".";

	private final PackageManager mPackageManager;

	private int mIconDpi;
	private Bitmap mDefaultIcon;

	/**
	 * Only icon is set by this class; title and contentDescription stay null.
	 */
	private static class CacheEntry {
		public Drawable icon;
		public CharSequence title;
		public CharSequence contentDescription;
	}

	/**
	 * Map: (package name or archive path, icon resource id) -> cached icon entry
	 */
	private final ConcurrentMap<CacheKey, CacheEntry> mCache =
		new ConcurrentHashMap<CacheKey, CacheEntry>(INITIAL_ICON_CACHE_CAPACITY);

	private final Context mContext;

	public IconCache(Context context){
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		mContext = context;
		mPackageManager = context.getPackageManager();
		mIconDpi = activityManager.getLauncherLargeIconDensity();
		// need to set mIconDpi before getting default icon
		mDefaultIcon = makeDefaultIcon();
	}

	/**
	 * hs is built once as pkg + ":" + iconId, for example "com.example:2130837504", and hashes the
	 * key. equals compares the same two fields, so keys that are equal hash alike.
	 */
	private static class CacheKey {
		String pkg;
		int iconId;

		private String hs = null;
		CacheKey(String kpkg, int kiconId) {
			pkg = kpkg;
			iconId = kiconId;
			hs = pkg + ":" + iconId;
		}
		public int hashCode() {
			return hs.hashCode();
		}

		public boolean equals(Object obj) {
			boolean result = true;
			if(this == obj) {
				result = true;
			}else if(obj instanceof CacheKey) {
				CacheKey key = (CacheKey)obj;
				if(!key.pkg.equals(pkg) || key.iconId != iconId) {
					result = false;
				}
			}else {
				result = false;
			}

			return result;
		}
	}

	/**
	 * Parses the APK file itself. A path that can't be parsed gets the default icon, which is not
	 * cached.
	 */
	public Drawable getArchiveIconDrawable(String apkpath) {
		CostCounter cc = new CostCounter();

		Drawable d = null;

		cc.begin("FUCKGETPACKAGEINFO");
		PackageInfo pi = mPackageManager.getPackageArchiveInfo(apkpath, PackageManager.GET_META_DATA);
		if(pi != null) {
			ApplicationInfo ai = pi.applicationInfo;
			// Points the application info at the archive so the package manager reads the icon
			// from that file.
			ai.sourceDir = apkpath;
			ai.publicSourceDir = apkpath;

			cc.end("FUCKGETPACKAGEINFO");

			d = getArchiveIconDrawable(apkpath, pi);
		}else {
			d = getFullResDefaultActivityIcon();
		}

		return d;
	}

	/**
	 * Keyed by archive path, so two files of the same package are cached apart. A failed load
	 * caches the default icon, so that path is not tried again.
	 */
	private Drawable getArchiveIconDrawable(String apkpath, PackageInfo pi) {
		Drawable d = null;
		CacheKey cachekey = getArchiveKey(apkpath, pi);
		CacheEntry entry = getCached(cachekey);
		if(entry != null) {
			d = entry.icon;
		}else {
			ApplicationInfo info = pi.applicationInfo;
			try{
				d = mPackageManager.getApplicationIcon(info);
			}catch(Exception e){
			}

			if(d == null) {
				d = getFullResDefaultActivityIcon();
			}

			entry = new CacheEntry();
			entry.icon = d;
			setCached(cachekey, entry);
		}

		return d;
	}

	/**
	 * An unknown package returns the default icon without caching it, so it is looked up again
	 * next time.
	 */
	public Drawable getIconDrawable(String pkgname) {
		CostCounter cc = new CostCounter();

		PackageInfo pi = null;
		cc.begin("FUCKGETPACKAGEINFO");
		try {
			pi = mPackageManager.getPackageInfo(pkgname, PackageManager.GET_META_DATA);
		}catch(PackageManager.NameNotFoundException e){
		}
		cc.end("FUCKGETPACKAGEINFO");
		if(pi == null) {
			return getFullResDefaultActivityIcon();
		}
		return getIconDrawable(pi);
	}

	public Drawable getIconDrawable(PackageInfo pi) {
		Drawable d = null;
		CacheKey pkey = getKey(pi);
		CacheEntry entry = getCached(pkey);
		if(entry != null) {
			d = entry.icon;
		}else {
			d = getFullResIcon(pi.packageName, pi.applicationInfo.icon);
			entry = new CacheEntry();
			entry.icon = d;
			setCached(pkey, entry);
		}

		return d;
	}

	/**
	 * getIconResource gives the activity's own icon, or the application icon when the activity has
	 * none. Such an activity therefore shares its entry with the package lookup for the same id.
	 */
	public Drawable getIconDrawable(ResolveInfo info) {
		Drawable d = null;
		ActivityInfo activityInfo = info.activityInfo;
		CacheKey cacheKey = getKey(activityInfo);
		CacheEntry entry = getCached(cacheKey);
		if(entry != null) {
			d = entry.icon;
		}else {
			d = getFullResIcon(activityInfo);
			entry = new CacheEntry();
			entry.icon = d;
			setCached(cacheKey, entry);
		}

		return d;
	}

	private CacheKey getKey(ComponentInfo info) {
		return new CacheKey(info.packageName, info.getIconResource());
	}

	private CacheKey getKey(PackageInfo pi) {
		return new CacheKey(pi.packageName, pi.applicationInfo.icon);
	}

	private CacheKey getArchiveKey(String apkpath, PackageInfo pi) {
		return new CacheKey(apkpath, pi.applicationInfo.icon);
	}

	private CacheEntry getCached(CacheKey key) {
		return mCache.get(key);
	}

	/**
	 * putIfAbsent keeps the first entry stored when two threads load the same key, and later calls
	 * return that one.
	 */
	private void setCached(CacheKey key, CacheEntry entry) {
		mCache.putIfAbsent(key, entry);
	}

	/**
	 * Returns the icon for the default activity icon in the full icon size.
	 */
	private Drawable getFullResDefaultActivityIcon() {
		return getFullResIcon(Resources.getSystem(),
				android.R.mipmap.sym_def_app_icon);
	}

	/**
	 * Returns the icon for a resource in the given Resources object.
	 * This method will always return an icon, substituting the default
	 * icon if required.
	 * @param resources The Resources object containing the icon.
	 * @param iconId The resource ID for the icon.
	 */
	private Drawable getFullResIcon(Resources resources, int iconId) {
		Drawable d = null;
		try{
			d = resources.getDrawableForDensity(iconId, mIconDpi);
		}catch(Resources.NotFoundException e){
		}
		if(d == null) {
			d = getFullResDefaultActivityIcon();
		}

		return d;
	}

	/**
	 * An icon id of 0 means no icon was declared, so the default is used.
	 */
	private Drawable getFullResIcon(ActivityInfo info) {
		Resources resources = null;
		try {
			resources = mPackageManager.getResourcesForApplication(info.applicationInfo);
		} catch(PackageManager.NameNotFoundException e) {
		}
		if(resources != null) {
			int iconId = info.getIconResource();
			if(iconId != 0) {
				return getFullResIcon(resources, iconId);
			}
		}
		return getFullResDefaultActivityIcon();
	}

	private Drawable getFullResIcon(String packageName, int iconId) {
		Resources resources = null;
		try {
			resources = mPackageManager.getResourcesForApplication(packageName);
		} catch(PackageManager.NameNotFoundException e) {
		}
		if(resources != null) {
			if(iconId != 0) {
				return getFullResIcon(resources, iconId);
			}
		}

		return getFullResDefaultActivityIcon();
	}

	private int getFullResIconDpi() {
		return mIconDpi;
	}

	/**
	 * Draws the default icon into an ARGB_8888 bitmap at its intrinsic size. A width or height
	 * below 1, such as the -1 of a drawable with no size, becomes 1, because createBitmap rejects
	 * zero or negative sizes. Clearing the canvas bitmap at the end detaches it from the returned
	 * bitmap.
	 */
	private Bitmap makeDefaultIcon() {
		Drawable d = getFullResDefaultActivityIcon();
		final Bitmap b = Bitmap.createBitmap(Math.max(d.getIntrinsicWidth(), 1),
				Math.max(d.getIntrinsicHeight(), 1),
				Bitmap.Config.ARGB_8888);
		final Canvas c = new Canvas(b);
		d.setBounds(0, 0, b.getWidth(), b.getHeight());
		d.draw(c);
		c.setBitmap(null);
		return b;
	}
}
