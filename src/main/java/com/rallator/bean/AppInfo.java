/*
 * Plain serializable holder for one installed app; the shortcut screen fills only label, package
 * name, icon, launch intent and icon color, then sorts and pages lists of these.
 */
package com.rallator.bean;

import android.content.Intent;
import android.content.pm.PackageStats;
import android.graphics.drawable.Drawable;

import java.io.Serializable;

public class AppInfo implements Serializable {

	public static final long serialVersionUID = 1L;

	public Drawable appIcon;

	public String packageName;
	public String apkFilePath;
	public String version;
	public String packageSize;
	public String label;
	public String versionName;
	public String packageMd5;
	public String sourceDir;
	public String publicSourceDir;
	public String publicKey;
	public boolean isDescription;
	public boolean isAppSize;
	public int installState = -1;

	public long installTime;
	public long apkSize = 0;
	public int versionCode;
	public PackageStats packageStats;
	public Intent appIntent;
	/**
	 * Vibrant color from Palette, or 0 when none was found; sorting by color and the page gradient
	 * read it.
	 */
	public int iconColor;

}
