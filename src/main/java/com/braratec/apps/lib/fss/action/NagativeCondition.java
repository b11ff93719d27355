/*
 * Inverts another condition's result; create returns null for a null inner condition, which lets
 * callers pass failed builds straight through.
 */
package com.braratec.apps.lib.fss.action;

import com.braratec.apps.lib.syscompat.model.FileStat;

class NagativeCondition extends BaseCondition{

	private ICondition mCondition=null;
	private NagativeCondition(ICondition cond){
		mCondition=cond;
	}
	
	public static ICondition create(ICondition cond){
		if(null==cond)
			return null;
		return new NagativeCondition(cond);
	}
	
	@Override
	public boolean check(FileStat s){
		return ! mCondition.check(s);
	}
}
