package com.braratec.apps.finder.data;

/**
 * Language codes 0 to 3; LAN_AUTO follows the three fixed languages.
 */
public class LanguageConstant {

	public static final int LAN_ZH_CN = 0;
	public static final int LAN_ZH_TW = 1;
	public static final int LAN_EN = 2;
	public static final int LAN_AUTO = 3;

}
