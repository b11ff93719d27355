/*
 * Filters a scan by a condition built from a command string: next() keeps this same object at
 * every depth, check() accepts every directory and hands files to that condition, and a null stat
 * or condition rejects.
 */
package com.braratec.apps.lib.fss;

import com.braratec.apps.lib.fss.action.ICondition;
import com.braratec.apps.lib.fss.action.NodeCondition;
import com.braratec.apps.lib.syscompat.model.FileStat;

public class FileFindCondition implements ICondition
{
	private ICondition mCondition = null;
	public FileFindCondition(String cmd)
	{
		mCondition = NodeCondition.create(cmd);
	}
	@Override
	public ICondition next(FileStat stat)
	{
		return this;
	}
	@Override
	public boolean check(FileStat stat)
	{
		if(stat == null || mCondition == null)
			return false;
		if(stat.isDir)
			return true;
		return mCondition.check(stat);
	}
}
