package com.braratec.apps.lib.fss.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;

import com.braratec.apps.lib.fss.action.AsyncCondition;
import com.braratec.apps.lib.fss.action.ICondition;
import com.braratec.apps.lib.fss.action.NodeCondition;
import com.braratec.apps.lib.util.CostCounter;
import com.braratec.apps.lib.util.CryptUtils;
import com.braratec.apps.lib.util.PreLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Serves parsed condition trees keyed by a root string, read from table "gsrul" in the bundled
 * database. loadData copies the "d.db" asset into the app's database path if it is missing, reads
 * the header set from the "dat" asset, and restores trees saved in shared preferences. Until then,
 * isHeader is false for every header. getData returns the cached condition for a root; on a miss
 * it submits a background Task that reads and ungzips the stored blob, and wraps its future in an
 * AsyncCondition. saveCache writes each cached condition's string form back to preferences.
 * mConditionCache is shared across threads and locked on itself.
 */
public class TrashData {
	private static final String TAG = TrashData.class.getSimpleName();
	private static final boolean DEBUG = false;

	private static final String KEY_CACHE_TRASH_DATA = "trashdata:cache";

	private SharedPreferences mPreferences;

	private Context mContext;

	private PreLoader mLoader = null;

	/**
	 * Replaced as a whole by loadData rather than changed in place.
	 */
	private Set<String> mHeaderSet = new HashSet<String>();

	private DBHelper mDBHelper = null;

	/**
	 * Root to condition; every access locks on this map, and only non-null values are put in it.
	 */
	private Map<String, ICondition> mConditionCache = new HashMap<String, ICondition>();

	public TrashData(Context context){
		mContext = context.getApplicationContext();
		mLoader = PreLoader.getInstance();
		mDBHelper = DBHelper.getInstance(mContext);

		mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
	}

	/**
	 * Runs on the PreLoader pool. It reads column "gopr" of the first "gsrul" row whose "gop"
	 * equals the root, gunzips it and parses it with NodeCondition.create. It returns null when
	 * the database can't be opened, no row matches, or any step throws.
	 */
	private static class Task implements Callable<ICondition> {

		private DBHelper mDBHelper;
		private String mRoot;

		public Task(String root, DBHelper db) {
			mRoot = root;
			mDBHelper = db;
		}

		@Override
		public ICondition call() {
			try {
				String treeJson = null;
				Cursor cursor = mDBHelper.query("gsrul", new String[]{"gopr"}, "gop=?", new String[]{mRoot});
				if(cursor != null) {
					try {
						if(cursor.moveToNext()) {
							// Only the first matching row is used; the bytes are decoded with the
							// platform default charset.
							treeJson = new String(CryptUtils.ungzip(cursor.getBlob(0)));
						}
					}catch(Exception e) {
						Log.v(TAG, " you are fucked " + e.getMessage());
					}finally {
						try {
							if( cursor != null ) {
								cursor.close();
							}
						}catch(Exception e){

						}
					}

					if(treeJson != null){
						return NodeCondition.create(treeJson);
					}
				}
			}catch(Exception e){
				Log.v(TAG, " you are fucked " + e.getMessage());
			}

			return null;
		}
	}

	public boolean isHeader(String header) {
		return mHeaderSet.contains(header);
	}

	/**
	 * Never returns null, because the cache holds only non-null values and a miss stores a new
	 * AsyncCondition; a failed load shows up only inside that condition.
	 */
	public ICondition getData(String root) {
		return getCondition(root, mDBHelper);
	}

	public void loadData(){
		updateDataFile();
		// Runs after the copy step. The header set comes from the "dat" asset, not from the
		// database.
		mHeaderSet = getHeaderSet(mContext, "dat");
		// Runs last, and fills only roots that are not yet in the cache, so conditions already
		// requested in memory win over saved ones.
		loadCache();
	}

	/**
	 * Reads only the first line of the asset and splits it on ';', so "a;b;c" gives {a, b, c}. A
	 * missing asset or an empty file (readLine returns null) is caught, and the result is an empty
	 * set.
	 */
	private static Set<String> getHeaderSet(Context context, String file) {
		BufferedReader br = null;
		Set<String> set = new HashSet<String>();
		try {
			InputStream dat = context.getAssets().open(file);
			br = new BufferedReader(new InputStreamReader(dat));
			String line = br.readLine();
			final String[] array = line.split(";");
			for(String s : array) {
				set.add(s);
			}
		}catch(Exception e) {}
		finally {
			try {
				if(br != null) {
					br.close();
				}
			}catch(Exception e){}
		}

		return set;
	}

	/**
	 * The asset is copied only when no database file exists; a file already present is kept as it
	 * is.
	 */
	private void updateDataFile() {
		File db = mContext.getDatabasePath("d.db");
		if(!db.exists()) {
			releaseDBFile(db);
		}
	}

	private void releaseDBFile(File db) {
		File dbdir = db.getParentFile();
		if(!dbdir.exists()) {
			dbdir.mkdirs();
		}

		if(!db.exists()) {
			InputStream in = null;
			FileOutputStream fos = null;
			try {
				in = mContext.getAssets().open("d.db");
				fos = new FileOutputStream(db.getAbsolutePath());
				byte[] buf = new byte[1024];
				int count;
				// Copies in 1024-byte chunks until read returns 0 or -1.
				while((count = in.read(buf)) > 0) {
					fos.write(buf, 0, count);
				}
			}catch(Exception e){
				Log.v(TAG, " load data fucked " + e.getMessage());
				// A partial copy would count as present at the next start and never be redone.
				db.delete();
			}finally {
				try{
					in.close();
					fos.close();
				}catch(Exception e){}
			}
		}
	}

	/**
	 * The lookup and insert happen under one lock, so two callers asking for the same root share a
	 * single Task. The future is wrapped without waiting for it.
	 */
	private ICondition getCondition(String root, DBHelper dbh){
		ICondition condition = null;
		synchronized(mConditionCache) {
			condition = mConditionCache.get(root);
			if(condition == null) {
				Future<ICondition> future = mLoader.submit(new Task(root, dbh));

				condition = new AsyncCondition(future);
				mConditionCache.put(root, condition);
			}
		}

		return condition;
	}

	public void saveCache() {
		// Runs on a new thread. It takes a snapshot of the entries under the lock and commits to
		// preferences outside it.
		new Thread() {

			@Override
			public void run() {
				new CostCounter();
				Set<String> cachedSet = new HashSet<String>();

				synchronized (mConditionCache) {
					for(String root : mConditionCache.keySet()) {
						String treeJson = mConditionCache.get(root).toString();
						if(treeJson != null){
							// The string is URL-encoded so that it holds no ':' (for example
							// "{a:1}" becomes "%7Ba%3A1%7D"); loadCache splits on ':' and needs
							// exactly two parts.
							cachedSet.add( root + ":" + URLEncoder.encode(treeJson) );
						}
					}
				}
				SharedPreferences.Editor editor = mPreferences.edit();
				editor.putStringSet(KEY_CACHE_TRASH_DATA, cachedSet);
				editor.commit();
			}
		}.start();
	}

	private void loadCache() {
		Set<String> cachedSet = mPreferences.getStringSet(KEY_CACHE_TRASH_DATA, null);
		if(cachedSet != null && cachedSet.size() > 0 ) {
			for(String instancestr : cachedSet) {
				String[] values = instancestr.split(":");
				// An entry is skipped when its root itself contains ':', because it then splits
				// into more than two parts.
				if(2 == values.length) {
					String root = values[0];
					String treeJson = null;

					try {
						treeJson = URLDecoder.decode(values[1], "UTF-8");
					}catch(Exception e){
					}
					if(root != null && treeJson != null) {
						ICondition condition = null;
						synchronized (mConditionCache) {
							condition = mConditionCache.get(root);
							if(condition == null) {
								// A tree that fails to parse is not cached, so a later getData
								// loads that root from the database.
								ICondition cond = NodeCondition.create(treeJson);
								if(cond != null) {
									mConditionCache.put(root, cond);
								}
							}
						}
					}
				}
			}
		}
	}
}
