/*
 * Compares a time or size field of a file stat with mOri. create allows the size target only with
 * less-than, greater-than or equals, and the three time targets only with the ago test, returning
 * null for any other pair or for codes outside the sets.
 */
package com.braratec.apps.lib.fss.action;

import com.braratec.apps.lib.syscompat.model.FileStat;

import java.util.HashSet;
import java.util.Set;

class LongCondition extends BaseCondition{
	private static final boolean DEBUG=false;
	private static final String TAG="lc";
	
	/**
	 * Several codes coincide, such as TAR_TYPE_A and TYPE_AGO, which is harmless because targets
	 * and tests sit in separate sets and switches.
	 */
	public static final int TAR_TYPE_M=109;
	public static final int TAR_TYPE_C=99;
	public static final int TAR_TYPE_A=97;
	public static final int TAR_TYPE_S=115;
	public static final int TYPE_AGO=97;
	public static final int TYPE_GT=103;
	public static final int TYPE_LT=108;
	public static final int TYPE_EQ=101;
	
	private static final Set<Integer> mTarSet=new HashSet<Integer>();
	private static final Set<Integer> mTypeSet=new HashSet<Integer>();
	static{
		mTarSet.add(TAR_TYPE_A);
		mTarSet.add(TAR_TYPE_C);
		mTarSet.add(TAR_TYPE_M);
		mTarSet.add(TAR_TYPE_S);
		
		mTypeSet.add(TYPE_AGO);
		mTypeSet.add(TYPE_GT);
		mTypeSet.add(TYPE_LT);
		mTypeSet.add(TYPE_EQ);
	}

	private long mOri=0;
	private int mTar=0;
	private int mType=0;
	private String mResult=null;
	
	private LongCondition(long o, int t, int type, String result){
		mOri=o;
		mTar=t;
		mType=type;
		mResult=result;
	}
	public static ICondition create(long o, int t, int type, String result){
		if( ! mTypeSet.contains(type) 
				||! mTarSet.contains(t))
			return null;
		if(TAR_TYPE_S==t){
			if(TYPE_LT!=type 
					&& TYPE_GT!=type 
					&& TYPE_EQ!=type)
				return null;
		}else if(TYPE_AGO!=type)
			return null;
		
		return new LongCondition(o, t, type, result);
	}
	private long getTar(FileStat s){
		long ret=0L;
		
		switch(mTar){
		case TAR_TYPE_A:
			ret=s.st_atime;
			break;
		case TAR_TYPE_M:
			ret=s.st_mtime;
			break;
		case TAR_TYPE_C:
			ret=s.st_ctime;
			break;
		case TAR_TYPE_S:
			ret=s.st_size;
			break;
		default:
			throw new IllegalArgumentException(" err tar ! ");
		}
		
		return ret;
	}
	@Override
	public boolean check(FileStat s){
		boolean ret=false;
		if(null==s)
			return ret;
		
		long target=getTar(s);
		
			switch(mType){
			case TYPE_LT:
				if(target<mOri)
					ret=true;
				break;
			case TYPE_GT:
				if(target>mOri)
					ret=true;
				break;
			case TYPE_EQ:
				if(target==mOri)
					ret=true;
				break;
			case TYPE_AGO:
				// The clock is in milliseconds and is divided by 1000, so the field is treated as
				// seconds; with mOri=86400, mtime 1000 and now 90000 s, 87400 < 90000 holds,
				// meaning the field lies more than mOri seconds in the past.
				long cur=System.currentTimeMillis();
				if(mOri+target<cur/1000)
					ret=true;
				break;
			default:
				throw new IllegalArgumentException(" err type or target ");
			}
		// As in the integer test, mResult fills s.dat only when it is empty, on pass or fail.
		if(null==s.dat)
			s.dat=mResult;
		
		return ret;
	}
}
