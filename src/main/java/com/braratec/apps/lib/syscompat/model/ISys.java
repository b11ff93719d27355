/*
 * Common stat contract that SysV8 and SysV21 implement; SupportSys picks one.
 */
package com.braratec.apps.lib.syscompat.model;

public interface ISys {

	FileStat stat(String path, String opath, String name, boolean toCache);
	
}
