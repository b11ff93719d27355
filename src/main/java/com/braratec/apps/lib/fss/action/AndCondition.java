/*
 * Requires every child condition to pass; create drops null children and returns null for a null
 * or all-null list, so a built instance always holds at least one child.
 */
package com.braratec.apps.lib.fss.action;

import com.braratec.apps.lib.syscompat.model.FileStat;

import java.util.ArrayList;
import java.util.List;

class AndCondition extends BaseCondition{
	
	private List<ICondition>mList=null;
	private String mResult=null;
	
	private AndCondition(List<ICondition> l, String result){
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
		
		return new AndCondition(validL, result);
	}
	@Override
	public boolean check(FileStat s){
		boolean ret=true;
		if(0==mList.size()) return ret;
		
		int ct=0;
		for(ICondition each:mList){
			if(!each.check(s))break;
			
			ct++;
		}
		// Only a full pass writes mResult into s.dat, replacing whatever a child stored there,
		// even with null.
		if(ct==mList.size()){
			s.dat=mResult;
			return ret;
		}
		return false;
	}

}
