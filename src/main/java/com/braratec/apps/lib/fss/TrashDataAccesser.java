/*
 * Loads TrashData in the background: load() submits a task to the shared PreLoader that builds the
 * data and calls loadData on the loader's side, and get() blocks on the resulting future.
 */
package com.braratec.apps.lib.fss;

import android.content.Context;

import com.braratec.apps.lib.fss.data.TrashData;
import com.braratec.apps.lib.manager.IResources;
import com.braratec.apps.lib.util.PreLoader;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class TrashDataAccesser implements IResources<TrashData>
{
	
	private	Context			mContext		= null;
	private PreLoader		mLoader			= null;
	private Future<TrashData> mFTrashData	= null;
	
	public TrashDataAccesser( Context context )
	{
		mContext	= context;
		mLoader		= PreLoader.getInstance();
	}
	@Override
	public void load()
	{
		if(mLoader != null)
		{
			Task task = new Task( mContext );
			mFTrashData = mLoader.submit( task );
		}
	}
	@Override
	public void unload()
	{
	}
	@Override
	public TrashData get()
	{
		// Calling get() before load() throws.
		if( mFTrashData == null )
		{
			throw new RuntimeException("data not loaded");
		}
		TrashData data = null;
		try
		{
			// Blocks until loading ends; any failure or interruption is swallowed and get returns
			// null.
			data = mFTrashData.get();
		} 
		catch (Exception e)
		{
		}
		return data;
	}

	private static class Task implements Callable<TrashData>
	{
		private Context mContext;
		private String mFile;
		
		public Task( Context context )
		{
			mContext = context;
		}
		@Override
		public TrashData call()
		{
			TrashData data = new TrashData( mContext );
			data.loadData();
			return data;
		}
	}
}
