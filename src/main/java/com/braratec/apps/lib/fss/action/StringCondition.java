/*
 * Tests a text derived from a file stat against mOri. Directories use only the regex and exact
 * include tests, which also flag s.res. Other entries use contains, ends, equals, matches or
 * starts, and for a directory those types, like the include tests on files, never pass. A pass
 * writes mResult into s.dat, overwriting any earlier value.
 */
package com.braratec.apps.lib.fss.action;

import com.braratec.apps.lib.syscompat.model.FileStat;

import java.util.HashSet;
import java.util.Set;

class StringCondition extends BaseCondition{
	private static final boolean DEBUG=false;
	private static final String TAG="sc";
	
	public static final int TAR_TYPE_N=110;
	public static final int TAR_TYPE_O=111;//dir
	public static final int TAR_TYPE_P=112;
	public static final int TAR_TYPE_Z=122;
	public static final int TYPE_MATCHES=109;
	public static final int TYPE_CONTAINS=99;
	public static final int TYPE_STARTS=115;
	public static final int TYPE_EQUALS=101;
	public static final int TYPE_ENDS=100;
	public static final int TYPE_EINCLUDES=121;
	public static final int TYPE_MINCLUDES=120;
	
	private static final Set<Integer> mTarSet=new HashSet<Integer>();
	private static final Set<Integer> mTypeSet=new HashSet<Integer>();
	static{
		mTarSet.add(TAR_TYPE_N);
		mTarSet.add(TAR_TYPE_O);
		mTarSet.add(TAR_TYPE_P);
		mTarSet.add(TAR_TYPE_Z);
		
		mTypeSet.add(TYPE_ENDS);
		mTypeSet.add(TYPE_EQUALS);
		mTypeSet.add(TYPE_MATCHES);
		mTypeSet.add(TYPE_CONTAINS);
		mTypeSet.add(TYPE_STARTS);
		mTypeSet.add(TYPE_MINCLUDES);
		mTypeSet.add(TYPE_EINCLUDES);
	}

	private String mOri=null;
	private int mTar=0;
	private int mType=0;
	private String mResult=null;
	
	private StringCondition(String o, int t, int type, String result){
		mOri=o;
		mTar=t;
		mType=type;
		mResult=result;
	}
	
	public static ICondition create(String o, int t, int type, String result){
		// A null pattern is refused up front, so check can call String methods with mOri without a
		// null test.
		if(null==o
				|| ! mTypeSet.contains(type) 
				||! mTarSet.contains(t))
			return null;
		
		return new StringCondition(o, t, type, result);
	}
	private String getTar(FileStat s, int tar){
		String ret=null;
		
		switch(tar){
		case TAR_TYPE_N:
			ret=s.mName;
			break;
		case TAR_TYPE_O:
			ret=s.mOPath;
			break;
		case TAR_TYPE_P:
			ret=s.mPath;
			break;
		case TAR_TYPE_Z:
			// Joins the stat's mOPath and mName with a trailing slash; for example mOPath "/a/"
			// and name "b" give "/a/b/".
			ret=s.mOPath+s.mName+"/";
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
		
		// Only the target is lowercased, so mOri must itself be lowercase to match letters, and
		// matches uses it as a full-string regex.
		String target=getTar(s, mTar).toLowerCase();
		if(null==target)
			return ret;
		
		if(s.isDir){
			switch(mType){
			case TYPE_MINCLUDES:
				if(s.isDir){
					if(target.matches(mOri)){
						ret=true;
						s.res=true;
					}
				}
				break;
			case TYPE_EINCLUDES:
				if(s.isDir){
					if(target.equals(mOri)){
						ret=true;
						// s.res marks that a directory matched an include rule, and only these two
						// branches set it.
						s.res=true;
					}
				}
				break;
			}
			if(ret)
				s.dat=mResult;
		}else{
			switch(mType){
			case TYPE_CONTAINS:
				if(target.contains(mOri))
					ret=true;
				break;
			case TYPE_ENDS:
				if(target.endsWith(mOri))
					ret=true;
				break;
			case TYPE_EQUALS:
				if(target.equals(mOri))
					ret=true;
				break;
			case TYPE_MATCHES:
				if(target.matches(mOri))
					ret=true;
				break;
			case TYPE_STARTS:
				if(target.startsWith(mOri))
					ret=true;
				break;
			}
			if(ret)
				s.dat=mResult;
		}
		
		return ret;
	}
}
