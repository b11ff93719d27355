/*
 * Process-wide singleton that loads and looks up resources through a pluggable Resources source. A
 * caller installs the source with setSrc. After that, loadResourceOn runs load on each entry of
 * one level, and getResources fetches an entry by class from the source's full map. Until a source
 * is set, loading does nothing and lookups throw.
 */
package com.braratec.apps.lib.manager;

import android.content.Context;

import java.util.List;
import java.util.Map;

public class ResourceManager {

	private static final boolean DEBUG = false;

	private static final String TAG = ResourceManager.class.getSimpleName();

	private static ResourceManager sInstance = null;

	private Context mContext;

	private Resources mResources;

	/**
	 * getResourcesOn groups entries by a caller-defined level, and getAllResources keys each entry
	 * by a Class for lookup.
	 */
	public static interface Resources {
		public List<IResources> getResourcesOn(int level);
		public Map<Class, IResources> getAllResources();
	}

	private ResourceManager(Context context) {
		mContext = context;
	}

	/**
	 * The first call's context is kept; context arguments on later calls are ignored.
	 */
	public static synchronized ResourceManager getInstance(Context context) {
		if (sInstance == null)
			sInstance = new ResourceManager(context);
		return sInstance;
	}

	public void setSrc(Resources src) {
		mResources = src;
	}

	/**
	 * Loads every resource the source lists on this level. Does nothing when no source is set or
	 * the list is null.
	 */
	public void loadResourceOn(int level) {

		if (mResources != null) {

			List<IResources> res = mResources.getResourcesOn(level);
			if (res != null)
				for (IResources resource : res)
					resource.load();

		}
	}

	/**
	 * Returns the IResources entry itself cast to clazz, not its get() value, so the map value
	 * must be an instance of clazz or the cast throws ClassCastException. It throws
	 * RuntimeException when no source is set or the class has no entry, whether or not load has
	 * run.
	 */
	public <T> T getResources(Class<T> clazz) {

		IResources res = null;

		if (mResources != null)
			res = mResources.getAllResources().get(clazz);

		if (res == null) 
			throw new RuntimeException("unloaded resources !");

		return clazz.cast(res);
	}

}
