/*
 * Holds one file's stat fields, the caller's path, opath and name, and the extra fields dat, res
 * and qdat, and carries them between components as a Parcelable. writeToParcel and the private
 * Parcel constructor must handle the same values in the same order.
 */
package com.braratec.apps.lib.syscompat.model;

import android.os.Parcel;
import android.os.Parcelable;

public class FileStat implements Parcelable {
	public int st_mode;  // protection
	public long st_size;  // size in bytes
	public int st_uid;  // user ID of owner
	public int st_gid;  // group ID of owner
	public long st_atime;
	public long st_ctime;  // time of last status change
	public long st_mtime;  // time of last data modification
	
	public String mPath;
	public String mOPath;
	public String mName;
	public boolean isDir = false;
	public String dat = null;
	public boolean res = false;
	public long qdat = 0;
	
	public FileStat() {}
	
	@Override
	public String toString() {
		String msg = "";
		msg += "name: " + mName + "\t";
		msg += "path: " + mPath + "\t";
		msg += "mode: " + st_mode + "\t";
		msg += "size: " + st_size + "\t";
		msg += "uid: " + st_uid + "\t";
		msg += "gid: " + st_gid + "\t";
		msg += "atime: " + st_atime + "\t";
		msg += "ctime: " + st_ctime + "\t";
		msg += "mtime: " + st_mtime + "\t";
		msg += "dat: " + dat + "\t";
		return msg;
	}
	
	/**
	 * Copies every field one by one, and the strings are shared references; a null stat throws
	 * NullPointerException.
	 */
	public static FileStat clone(FileStat stat) {
		FileStat copy = new FileStat();
		copy.mPath = stat.mPath;
		copy.mOPath = stat.mOPath;
		copy.mName = stat.mName;
		copy.isDir = stat.isDir;
		copy.st_mode = stat.st_mode;
		copy.st_size = stat.st_size;
		copy.st_uid = stat.st_uid;
		copy.st_gid = stat.st_gid;
		copy.st_atime = stat.st_atime;
		copy.st_ctime = stat.st_ctime;
		copy.st_mtime = stat.st_mtime;
		copy.dat = stat.dat;
		copy.qdat = stat.qdat;
		copy.res = stat.res;
		return copy;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Both flags go first as a two-element array, and the reader relies on exactly two entries
		// because it reads bas[0] and bas[1].
		boolean[] barr = new boolean[] {isDir, res};
		dest.writeBooleanArray(barr);
		dest.writeInt(st_mode);
		dest.writeInt(st_uid);
		dest.writeInt(st_gid);
		dest.writeString(mName);
		dest.writeString(mPath);
		dest.writeString(mOPath);
		dest.writeString(dat);
		// The longs go out as size, atime, mtime, ctime and qdat, which is not their field order,
		// so the reader must follow this sequence.
		dest.writeLong(st_size);
		dest.writeLong(st_atime);
		dest.writeLong(st_mtime);
		dest.writeLong(st_ctime);
		dest.writeLong(qdat);
	}
	
    public static final Parcelable.Creator<FileStat> CREATOR = new Parcelable.Creator<FileStat>() {

		@Override
		public FileStat createFromParcel(Parcel source) {
			return new FileStat(source);
		}

		@Override
		public FileStat[] newArray(int size) {
			return new FileStat[size];
		}
	};
	
	/**
	 * Reads in writeToParcel's order: the flags, three ints, four strings (any of which may be
	 * null) and five longs; reordering either side shifts every later value.
	 */
	private FileStat(Parcel source) {
		boolean[] bas = source.createBooleanArray();
		isDir = bas[0];
		res = bas[1];
		st_mode = source.readInt();
		st_uid = source.readInt();
		st_gid = source.readInt();
		mName = source.readString();
		mPath  = source.readString();
		mOPath = source.readString();
		dat = source.readString();
		st_size = source.readLong();
		st_atime = source.readLong();
		st_mtime = source.readLong();
		st_ctime = source.readLong();
		qdat = source.readLong();
	}
}
