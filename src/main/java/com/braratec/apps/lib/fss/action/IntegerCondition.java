/*
 * Tests one integer field of a file stat, chosen by mTar, against mOri, either by exact equality
 * or by requiring all bits of mOri to be set. create accepts target and test codes only from the
 * fixed sets, so the throwing defaults in check are reached only if those sets and the switches
 * disagree.
 */
package com.braratec.apps.lib.fss.action;

import com.braratec.apps.lib.syscompat.model.FileStat;

import java.util.HashSet;
import java.util.Set;

class IntegerCondition extends BaseCondition{
	private static final boolean DEBUG=false;
	private static final String TAG="ic";
	
	/**
	 * These codes match the key letters NodeCondition passes as chars: key "ue" gives t='u' and
	 * type='e'.
	 */
	public static final int TAR_TYPE_D=100;
	public static final int TAR_TYPE_U=117;
	public static final int TAR_TYPE_G=103;
	public static final int TYPE_BIT_MATCHES=109;
	public static final int TYPE_EQUALS=101;
	
	private static final int BITMASK=0;
	private static final Set<Integer> mTarSet=new HashSet<Integer>();
	private static final Set<Integer> mTypeSet=new HashSet<Integer>();
	static{
		mTarSet.add(TAR_TYPE_D);
		mTarSet.add(TAR_TYPE_U);
		mTarSet.add(TAR_TYPE_G);
		
		mTypeSet.add(TYPE_BIT_MATCHES);
		mTypeSet.add(TYPE_EQUALS);
	}

	private int mOri=0;
	private int mTar=0;
	private int mType=0;
	private String mResult=null;
	
	private IntegerCondition(int o, int t, int type, String result){
		mOri=o;
		mTar=t;
		mType=type;
		mResult=result;
	}
	public static ICondition create(int o, int t, int type, String result){
		if( ! mTypeSet.contains(type) 
				||! mTarSet.contains(t))
			return null;
		
		return new IntegerCondition(o, t, type, result);
	}
	private int getTar(FileStat s){
		int ret=0;
		
		switch(mTar){
		case TAR_TYPE_G:
			ret=s.st_gid;
			break;
		case TAR_TYPE_D:
			ret=s.st_mode;
			break;
		case TAR_TYPE_U:
			ret=s.st_uid;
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
		
		int target=getTar(s);
		
		switch(mType){
		case TYPE_BIT_MATCHES:
			// Example: mOri=4 and mode 493 give 493&4=4, a match; mOri=0 matches any value.
			if( (mOri&target) ==mOri)
				ret=true;
			break;
		case TYPE_EQUALS:
			if(target==mOri)
				ret=true;
			break;
		default:
			throw new IllegalArgumentException(" err type or target ");
		}
		// Writes mResult only when no earlier condition stored a result, and does so whether or
		// not this test passed.
		if(null==s.dat)
			s.dat=mResult;
		
		return ret;
	}
}
