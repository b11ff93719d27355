/*
 * Gathers the string and int constants shared across the app: broadcast and intent action names,
 * intent extra keys, and preference file names with their keys and allowed values. The nested
 * classes group the keys of each preference file.
 */
package com.braratec.apps.finder;

public final class AppPrefs {
	public final static boolean DEBUG = false;

	public final static String BROADCAST_LOCALE_CHANGED = "com.braratec.apps.finder.BROADCAST_LOCALE_CHANGED";

    /**
     * These actions are fully qualified strings. The type-buffer action and the
     * ACTION_OPEN_ARGUMENTS_* extra keys below use short dotted keys instead.
     */
    public static final String ACTION_OPEN_TRASH = "com.braratec.apps.finder.ACTION_OPEN_TRASH";
    public static final String ACTION_OPEN_EXPLORER = "com.braratec.apps.finder.ACTION_OPEN_EXPLORER";
    public static final String ACTION_OPEN_APPLICATION_MANAGER = "com.braratec.apps.finder.ACTION_OPEN_APPLICATION_MANAGER";
    public static final String ACTION_OPEN_TYPE_BUFFER = "action.open.type.buffer";
    public static final String ACTION_OPEN_ARGUMENTS_PATH = "action.open.explorer.open.path";
    public static final String ACTION_OPEN_ARGUMENTS_MENU = "action.open.explorer.open.menu";
    public static final String ACTION_OPEN_ARGUMENTS_TYPE = "action.open.target.action.type";

	
	public static class Settings {
		public final static String NAME = "app.settings";
		public final static String LOCALE = "app.settings.locale";
		/**
		 * The separator string used together with the value stored under the LOCALE key.
		 */
		public final static String LOCALE_SPERATOR = "_";
	}
	
	public static class UIGlobal {
		public final static String NAME = "app.ui.global.pref";
		public final static String UI_TYPE = "ui.type";
		/**
		 * These are the allowed values stored under UI_TYPE, as plain ints from 0 to 2.
		 */
		public final static int UI_TYPE_EXPLORER = 0;
		public final static int UI_TYPE_CHOICE = 1;
		public final static int UI_TYPE_BUFFER = 2;
		
		public final static String UI_EXPLORER_STYLE = "explorer.style";
		public final static int UI_EXPLORER_STYLE_GRID = 0;
		public final static int UI_EXPLORER_STYLE_LIST = 1;
		
		/**
		 * Each menu mask is a distinct single bit (1, 2, 4, 8, 0x10, 0x20). Masks can therefore be
		 * combined with OR and tested with AND; for example, STYLE|DONE gives 0x21.
		 */
		public final static int MENU_MASK_STYLE = 0x00000001;
		public final static int MENU_MASK_EDIT = 0x00000002;
		public final static int MENU_MASK_FILTER = 0x00000004;
		public final static int MENU_MASK_CREATE = 0x00000008;
		public final static int MENU_MASK_SELECTALL = 0x00000010;
		public final static int MENU_MASK_DONE = 0x00000020;
	}
}
