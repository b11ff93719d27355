/*
 * Works like SysV21 but is built against the libcore.io stat types, which SupportSys uses below
 * API 21; it copies the stat result and the caller's path, opath and name into a FileStat.
 */
package com.braratec.apps.lib.syscompat;

import com.braratec.apps.lib.syscompat.model.FileStat;
import com.braratec.apps.lib.syscompat.model.ISys;

import libcore.io.Libcore;
import libcore.io.OsConstants;
import libcore.io.StructStat;

public class SysV8 implements ISys {

	public SysV8() {
	}
	
	@Override
	public FileStat stat(String path, String opath, String name, boolean toCache) {
		// Stays null when path or name is null or when the stat call throws.
		FileStat stat = null;
		if (path != null && name != null) {
			try {
				StructStat fs = Libcore.os.stat(path);
				stat = new FileStat();
				stat.mPath = path;
				stat.mOPath = opath;
				stat.mName = name;
				stat.st_mode = fs.st_mode;
				stat.st_size = fs.st_size;
				stat.st_uid = fs.st_uid;
				stat.st_gid = fs.st_gid;
				stat.st_atime = fs.st_atime;
				stat.st_ctime = fs.st_ctime;
				stat.st_mtime = fs.st_mtime;
				stat.isDir = OsConstants.S_ISDIR(stat.st_mode);
			} catch (Exception e) {}
		}
		return stat;
	}

}
