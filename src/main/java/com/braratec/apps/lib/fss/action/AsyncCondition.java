/*
 * Wraps a condition computed elsewhere and delegates to it once the Future completes, so check and
 * toString block in get() until then.
 */
package com.braratec.apps.lib.fss.action;

import android.util.Log;

import com.braratec.apps.lib.syscompat.model.FileStat;

import java.util.concurrent.Future;

public class AsyncCondition implements ICondition{
	private static final boolean DEBUG=false;
	private static final String TAG=AsyncCondition.class.getSimpleName();
	
	private Future<ICondition> mFutureCondition=null;
	
	public AsyncCondition(Future<ICondition> future) {
		mFutureCondition=future;
		
	}


	public ICondition next(FileStat fs) {
		return this;
	}


	@Override
	public boolean check(FileStat s) {
		boolean ret = false;
		
		try {
			// Any failure, whether interruption, cancellation or the computation's own exception,
			// is logged and leaves the result false.
			ret=mFutureCondition.get().check(s);
			
		} catch (Exception e) {
			Log.v(TAG, " data fucked : "+e.getMessage());
		}
		
		return ret;
	}
	
	@Override
	public String toString(){
		String ret =null;
		try {
			ret=mFutureCondition.get().toString();
			
		} catch (Exception e) {
			Log.v(TAG, " data fucked : "+e.getMessage());
		}
		
		// Null when the future failed.
		return ret;
	}
	

}
