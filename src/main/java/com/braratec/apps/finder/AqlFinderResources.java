/*
 * Registers the app's shared resource objects by load level for ResourceManager. init builds one
 * list for each of the levels R_0 to R_2 and puts an icon accessor and a trash-data accessor into
 * R_0, leaving R_1 and R_2 empty. It also indexes each object by its class for direct lookup. Both
 * accessors receive the context given to the constructor.
 */
package com.braratec.apps.finder;

import android.content.Context;

import com.braratec.apps.lib.fss.TrashDataAccesser;
import com.braratec.apps.lib.icon.IconAccesser;
import com.braratec.apps.lib.manager.IResources;
import com.braratec.apps.lib.manager.ResourceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AqlFinderResources implements ResourceManager.Resources {
	private static final String TAG = AqlFinderResources.class.getSimpleName();
	private static final boolean DEBUG = AppEnv.DEBUG;

	public static final int R_0 = 0;
	public static final int R_1 = 1;
	public static final int R_2 = 2;

	/**
	 * Maps each level number to the objects loaded at that level. It is filled only by init.
	 */
	private Map<Integer, List<IResources>> mMap = new HashMap<Integer, List<IResources>>();
	/**
	 * Maps each class to its single instance. A second put with the same class would replace the
	 * earlier object.
	 */
	private Map<Class, IResources> mAll = new HashMap<Class, IResources>();
	private Context mContext;

	public AqlFinderResources(Context context) {
		mContext = context;
	}

	public void init() {
		List<IResources> r0List = new ArrayList<IResources>();
		List<IResources> r1List = new ArrayList<IResources>();
		List<IResources> r2List = new ArrayList<IResources>();

		mMap.put(R_0, r0List);
		mMap.put(R_1, r1List);
		mMap.put(R_2, r2List);

		{
			IconAccesser ia = new IconAccesser(mContext);
			r0List.add(ia);
			mAll.put(IconAccesser.class, ia);
		}

		{
			TrashDataAccesser tda = new TrashDataAccesser(mContext);
			r0List.add(tda);
			mAll.put(TrashDataAccesser.class, tda);
		}
	}

	@Override
	public List<IResources> getResourcesOn(int level) {
		// Returns null for any level other than 0, 1 or 2, and for every level before init runs.
		return mMap.get(level);
	}

	@Override
	public Map<Class, IResources> getAllResources() {
		return mAll;
	}

}
