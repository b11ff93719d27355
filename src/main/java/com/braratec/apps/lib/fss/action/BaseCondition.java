/*
 * Shared base for leaf and compound conditions, whose next is fixed to return null for directories
 * and to throw for anything else.
 */
package com.braratec.apps.lib.fss.action;

import com.braratec.apps.lib.syscompat.model.FileStat;

public abstract class BaseCondition implements ICondition{


	public final ICondition next(FileStat s){
		if(!s.isDir)
			throw new RuntimeException(" This method should not be invoked by this object! ");
			
		return null;
	}
	
}
