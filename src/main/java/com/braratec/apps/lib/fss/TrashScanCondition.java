/*
 * Steers a scan with TrashData: at each directory, next() hashes the stat's mOPath plus mName,
 * lowercased, with MD5, and when TrashData knows that header hands the subtree the condition it
 * holds; otherwise this same condition continues. check() accepts only directories, and save()
 * writes TrashData's cache.
 */
package com.braratec.apps.lib.fss;

import android.content.Context;

import com.braratec.apps.lib.fss.action.ICondition;
import com.braratec.apps.lib.fss.data.IDataCache;
import com.braratec.apps.lib.fss.data.TrashData;
import com.braratec.apps.lib.manager.ResourceManager;
import com.braratec.apps.lib.syscompat.model.FileStat;
import com.braratec.apps.lib.util.CryptUtils;

public class TrashScanCondition implements ICondition, IDataCache
{
	private static final boolean DEBUG = false;
	private static final String TAG = "tsc";
	private Context mContext= null;
	private TrashData	mTrashData	;

	public TrashScanCondition(Context context)
	{
		mContext	= context.getApplicationContext();
		// Blocks until the TrashDataAccesser finishes loading, and throws if it was never loaded.
		mTrashData = ResourceManager.getInstance(mContext).getResources(TrashDataAccesser.class).get();
	}
	@Override
	public void save()
	{
		mTrashData.saveCache();
	}
	@Override
	public ICondition next(FileStat stat)
	{
		// 判断节点是否在data中
		String header	= CryptUtils.getMD5((stat.mOPath + stat.mName).toLowerCase());
		try
		{
			if( mTrashData.isHeader(header))
			{
				return mTrashData.getData(header);
			}
		}
		catch (Exception e)
		{
		}
		// A failed lookup also falls through to this same condition.
		return this;
	}
	@Override
	public boolean check(FileStat stat)
	{
		if( stat == null )
			return false;
		return stat.isDir;
	}
}
