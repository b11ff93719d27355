/*
 * check tests one file stat; next maps a stat to a condition, possibly null.
 */
package com.braratec.apps.lib.fss.action;

import com.braratec.apps.lib.syscompat.model.FileStat;

public interface ICondition{
	public ICondition next(FileStat s);
	public boolean check(FileStat s);
}
