/*
 * Passes when any child passes, testing children in order and stopping at the first success;
 * create drops null children and returns null if none remain.
 */
package com.braratec.apps.lib.fss.action;

import com.braratec.apps.lib.syscompat.model.FileStat;

import java.util.ArrayList;
import java.util.List;

class OrCondition extends BaseCondition{
	private List<ICondition>mList=new ArrayList<ICondition>();
	private String mResult=null;
	
	private OrCondition(List<ICondition> l, String result){
		mList=l;
		mResult=result;
	}
	public static ICondition create(List<ICondition> l, String result){
		if(null==l)return null;
		
		List<ICondition> validL=new ArrayList<ICondition>();
		for(ICondition each:l){
			if(null!=each)
				validL.add(each);
		}
		if(0==validL.size())return null;
		
		return new OrCondition(validL, result);
	}
	@Override
	public boolean check(FileStat s){
		boolean ret=false;
		if(0==mList.size()) ret=true;
		
		for(ICondition each:mList){
			ret=each.check(s);
			if(ret)
				break;
		}
		// Children run first and may already set s.dat, so mResult applies only when none did,
		// even if no child matched.
		if(null==s.dat)
			s.dat=mResult;
		
		return ret;
	}

}
