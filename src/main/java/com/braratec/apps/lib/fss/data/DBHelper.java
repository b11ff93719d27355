/*
 * Keeps one process-wide SQLite helper for the database file "d.db" at version 1, and only reads
 * from it. The first query opens a readable handle and keeps it for every later query. The create
 * and upgrade callbacks do nothing, so the tables that are queried must already be in the file,
 * which TrashData copies from the app's assets.
 */
package com.braratec.apps.lib.fss.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DBHelper extends SQLiteOpenHelper {

	private static final String TAG = DBHelper.class.getSimpleName();
	private static final boolean DEBUG = false;

	private final static String DB_NAME = "d.db";
	private final static int DB_VER = 1;

	private static DBHelper mInstance = null;

	/**
	 * Synchronized, so threads racing on the first call all get the same helper; only the context
	 * from that first call is ever used.
	 */
	public static synchronized DBHelper getInstance(Context context) {
		if (null == mInstance) {
			mInstance = new DBHelper(context);
		}

		return mInstance;
	}

	private DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VER);
	}

	/**
	 * Cached handle; it stays null until checkOpen succeeds.
	 */
	private SQLiteDatabase mDb = null;

	@Override
	public void onOpen(SQLiteDatabase db) {
	}

	/**
	 * True when a handle is already cached or getReadableDatabase succeeds; on failure mDb stays
	 * null, so the next call tries again.
	 */
	private boolean checkOpen(){
		boolean result = true;
		if (mDb == null) {
			try {
				mDb = getReadableDatabase();
			}catch(Exception e) {
				result = false;
			}
		}

		return result;
	}

	/**
	 * Returns null when the database cannot be opened, and otherwise a cursor the caller must
	 * close; no grouping or ordering is applied.
	 */
	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs){
		Cursor cursor = null;

		if(checkOpen()) {
			cursor = mDb.query(table, columns, selection, selectionArgs, null, null, null);
		}
		return cursor;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
