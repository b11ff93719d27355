/*
 * Scans storage on one HandlerThread, caches FileStat entries by path and pushes copies to
 * in-process Receivers held through SoftReferences. Public calls only post messages; the handler
 * starts the scan on MSG_START or the first registration, merges progress batches into data, marks
 * the scan finished, then runs file operations queued until then. deleteList, moreScan, reScan,
 * renameList and copyList must be called on that thread, normally from a Runnable given to
 * postFileOperation, and assertMyThread enforces it. moreScan and reScan start an extra scan over
 * given directories whose first batch resends the whole cache.
 */
package com.braratec.apps.finder.task;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.braratec.apps.lib.fss.FileFindCondition;
import com.braratec.apps.lib.fss.FileScanner;
import com.braratec.apps.lib.fss.action.ICondition;
import com.braratec.apps.lib.fss.i.IScanner;
import com.braratec.apps.lib.storage.StorageDeviceManager;
import com.braratec.apps.lib.syscompat.SupportSys;
import com.braratec.apps.lib.syscompat.model.FileStat;
import com.braratec.apps.lib.util.PlatformUtils;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GlobalTaskManager {

	private final static boolean DEBUG = false;
	private final static String TAG = "fs";

	/**
	 * inited() returns false on its first call only, so a receiver registered more than once gets
	 * the initial replay just once.
	 */
	public static abstract class Receiver {
		// is init state
		private boolean bInited = false;

		boolean inited() {
			boolean r = true;
			if (!bInited) {
				bInited = true;
				r = false;
			}
			return r;
		}

		/**
		 * update data
		 * 
		 * @param list
		 */
		public abstract void onUpdate(List<FileStat> list);

		/**
		 * update finish
		 */
		public abstract void onUpdated();

		/**
		 * Note: Call in Non-main thread
		 */
		public abstract void onModified();
	}

	// state
	private static final int STATE_IDLE = 0;
	/**
	 * STATE_MORE marks an extra scan started by moreScan or reScan; the first batch moves it to
	 * STATE_UPDATING and the finish to STATE_UPDATED. A full scan enters STATE_UPDATING as soon as
	 * it starts.
	 */
	private static final int STATE_MORE = 1;
	private static final int STATE_UPDATING = 2;
	private static final int STATE_UPDATED = 3;
	// message
	private static final int MSG_START = 0;
	private static final int MSG_PROGRESS = 1;
	private static final int MSG_FINISHED = 2;
	private static final int MSG_REGISTER = 3;
	private static final int MSG_UNREGISTER = 4;
	private static final int MSG_RELOAD = 5;
	private static final int MSG_FILE_OPERATE = 6;
	// data --------
	private static GlobalTaskManager sInstance;
	private HandlerThread mThread = new HandlerThread("global.task");
	private Handler mHandler;
	/**
	 * Created when the first full scan starts; operations from postFileOperation run only after a
	 * scan has finished, so data exists by then.
	 */
	private Map<String, FileStat> data;
	private Context mContext;
	private int mState = STATE_IDLE;
	/**
	 * Soft references let the collector reclaim a receiver nothing else holds; cleared entries are
	 * pruned during each notify pass.
	 */
	private List<SoftReference<Receiver>> mReceivers = new ArrayList<SoftReference<Receiver>>();

	/**
	 * Nothing is scanned here; a scan starts on init() or the first register().
	 */
	private GlobalTaskManager(Context context) {
		this.mContext = context.getApplicationContext();
		mThread.start();
		mHandler = new LocalHandler(mThread.getLooper());
	}

	public static synchronized GlobalTaskManager getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GlobalTaskManager(context);
		}
		return sInstance;
	}

	/**
	 * Initializer
	 */
	public void init() {
		Message message = mHandler.obtainMessage(MSG_START);
		mHandler.sendMessage(message);
	}

	/**
	 * reload
	 */
	public void reload() {
		Message message = mHandler.obtainMessage(MSG_RELOAD);
		mHandler.sendMessage(message);
	}

	/**
	 * register
	 * 
	 * @param cb
	 */
	public void register(Receiver cb) {
		Message message = mHandler.obtainMessage(MSG_REGISTER);
		message.obj = cb;
		mHandler.sendMessage(message);
	}

	/**
	 * unregister
	 * 
	 * @param cb
	 */
	public void unregister(Receiver cb) {
		Message message = mHandler.obtainMessage(MSG_UNREGISTER);
		message.obj = cb;
		mHandler.sendMessage(message);
	}

	/**
	 * make copy list
	 * 
	 * @param list
	 * @return
	 */
	private static List<FileStat> makeCopy(Collection<FileStat> list) {
		// Receivers get FileStat.clone copies in a new list rather than the cached objects.
		List<FileStat> dat = new ArrayList<FileStat>();
		for (FileStat fs : list) {
			dat.add(FileStat.clone(fs));
		}
		return dat;
	}

	/**
	 * Runs the operation on the task thread once the scan has finished.
	 * 
	 * @param runnable
	 */
	public void postFileOperation(Runnable runnable) {
		// Queued behind any pending progress and finish messages; while the state is not
		// STATE_UPDATED the handler holds the Runnable in mWaitingList and runs it after the next
		// finish.
		Message message = mHandler.obtainMessage(MSG_FILE_OPERATE);
		message.obj = runnable;
		mHandler.sendMessage(message);
	}

	/**
	 * delete selected items
	 * 
	 * @param paths
	 */
	public void deleteList(List<String> paths) {
		// Only cache entries with exactly matching path keys are removed; nothing on disk changes
		// here, and receivers get onModified for any non-empty list even if no path matched.
		this.assertMyThread();

		if (paths == null || paths.size() == 0) {
			return;
		}

		// check params
		if (paths != null && paths.size() > 0) {
			// delete from db
			for (String path : paths) {
				if (data.containsKey(path)) {
					data.remove(path);
				}
			}
		}

		this.notifyModified();
	}

	/**
	 * scan more directories
	 * 
	 * @param files
	 */
	public void moreScan(List<File> files) {
		// A null or empty list returns before the state changes. Otherwise STATE_MORE lets
		// runExplorerTask start a scan after a finished one, and receivers get onModified at once,
		// before any batch of that scan.
		this.assertMyThread();

		// scan
		if (files == null || files.size() == 0) {
			return;
		}
		mState = STATE_MORE;
		runExplorerTask(files);

		this.notifyModified();
	}

	/**
	 * Removes the old paths and scans the given directories.
	 * 
	 * @param old_paths
	 *            old paths
	 * @param files
	 *            new directories
	 */
	public void reScan(List<String> old_paths, List<File> files) {
		this.assertMyThread();

		// Both lists must be non-empty: an empty old_paths with two new directories returns at
		// once and scans nothing.
		if (old_paths == null || files == null || old_paths.size() == 0 || files.size() == 0) {
			return;
		}

		// check params
		if (old_paths != null && old_paths.size() > 0) {
			// delete from db
			for (String path : old_paths) {
				if (data.containsKey(path)) {
					data.remove(path);
				}
			}
		}
		mState = STATE_MORE;
		runExplorerTask(files);

		this.notifyModified();
	}

	/**
	 * rename file items
	 * 
	 * @param oldpaths
	 * @param newpaths
	 */
	public void renameList(List<String> oldpaths, List<String> newpaths) {
		this.assertMyThread();

	}

	/**
	 * copy file items
	 * 
	 * @param srcpaths
	 * @param dstpaths
	 */
	public void copyList(List<String> srcpaths, List<String> dstpaths) {
		this.assertMyThread();

	}

	/**
	 * @see #MSG_FILE_OPERATE
	 */
	private void assertMyThread() {
		// new Handler() takes the calling thread's Looper and throws on a thread without one,
		// which is caught and leaves bPass false, so the check passes only on this manager's task
		// thread.
		boolean bPass = false;
		try {
			Handler handler = new Handler();
			if (handler != null && handler.getLooper() == mHandler.getLooper()) {
				bPass = true;
			}
		} catch (Exception e) {

		}
		if (!bPass) {
			throw new RuntimeException(" can not call in this thread ");
		}
	}

	/**
	 * SCAN FILE SYSTEM
	 */
	private void runExplorerTask(List<File> files) {

		// Runs only from STATE_IDLE or STATE_MORE. A null or empty list scans every storage device
		// root, each with its own condition; otherwise each given directory becomes a root sharing
		// one condition. The listener only posts messages, so batches reach data on the task
		// thread.
		if (mState == STATE_IDLE || mState == STATE_MORE) {
			Map<String, ICondition> rootMap = new HashMap<String, ICondition>();
			if (files == null || files.size() == 0) {
				for (File f : StorageDeviceManager.getInstance(mContext).getDeviceFiles().values()) {
					rootMap.put(f.getAbsolutePath(), new FileFindCondition(PlatformUtils.loadAssetsFile(mContext, "s.dat")));
				}
			} else {
				FileFindCondition condition = new FileFindCondition(PlatformUtils.loadAssetsFile(mContext, "s.dat"));
				for (File f : files) {
					rootMap.put(f.getAbsolutePath(), condition);
				}
			}
			SupportSys proxy = SupportSys.getInstance(mContext, null);

			IScanner.StateListener listener = new IScanner.StateListener() {
				private long mMark;

				@Override
				public void onStart() {
					mMark = System.currentTimeMillis();
				}

				@Override
				public void onProgress(List<FileStat> list) {
					Message message = mHandler.obtainMessage(MSG_PROGRESS);
					message.obj = list;
					mHandler.sendMessage(message);

				}

				@Override
				public void onFinish() {
					Message message = mHandler.obtainMessage(MSG_FINISHED);
					mHandler.sendMessage(message);
					long l = System.currentTimeMillis() - mMark;
				}

			};

			FileScanner fs = new FileScanner(rootMap, listener, proxy);
			fs.start();
			// A full scan counts as updating from its start, so another init() or register()
			// before its first batch starts no second scan.
			if (mState == STATE_IDLE) {
				data = new HashMap<String, FileStat>();
				mState = STATE_UPDATING;
			}
		}
	}

	/**
	 * notify receivers that the data was modified
	 */
	private void notifyModified() {
		// Runs synchronously on the caller's thread, which assertMyThread has limited to the task
		// thread.
		Iterator<SoftReference<Receiver>> iterator = mReceivers.iterator();
		while (iterator.hasNext()) {
			SoftReference<Receiver> sr = iterator.next();
			if (sr.get() == null) {
				iterator.remove();
			} else {
				sr.get().onModified();
			}
		}
	}

	private class LocalHandler extends Handler {

		/**
		 * Runnables posted before a scan finishes, kept in posting order and touched only on the
		 * task thread.
		 */
		private List<Runnable> mWaitingList = new ArrayList<Runnable>();

		public LocalHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_START:
				if (mState == STATE_IDLE) {
					// run task
					runExplorerTask(null);
				}
				break;
			case MSG_PROGRESS:
				// update.
				List<FileStat> list = (List<FileStat>) msg.obj;
				update(list);
				break;
			case MSG_FINISHED:
				updated();
				break;
			case MSG_REGISTER: {
				Receiver receiver = (Receiver) msg.obj;
				register(receiver);
				// Registering starts the first full scan if none has run, so init() is not
				// required once a receiver registers; the replay above happens while still idle
				// and sends nothing.
				if (mState == STATE_IDLE) {
					// run task
					runExplorerTask(null);
				}
			}
				break;
			case MSG_UNREGISTER: {
				Receiver receiver = (Receiver) msg.obj;
				unregister(receiver);
			}
				break;
			case MSG_FILE_OPERATE: {
				Runnable runnable = (Runnable) msg.obj;
				if (runnable != null) {
					if (STATE_UPDATED != mState) {
						mWaitingList.add(runnable);
					} else {
						runnable.run();
					}
				}
			}
				break;
			default:
				break;
			}
		}

		private void update(List<FileStat> list) {
			// The first batch after STATE_MORE resends the whole cache before the new entries, even
			// if the batch is empty.
			if (mState == STATE_MORE) {
				notifyUpdate(data.values());
			}
			// Any batch, empty or not, leaves STATE_MORE, so the full resend happens once per
			// extra scan.
			mState = STATE_UPDATING;
			if (list != null && list.size() > 0) {
				for (FileStat fs : list) {
					data.put(fs.mPath, fs);
				}
				notifyUpdate(list);
			}
		}

		/**
		 * Each receiver gets its own clone list, so changes one receiver makes do not reach the
		 * others or the cache; cleared references are removed through the iterator during the
		 * pass.
		 */
		private void notifyUpdate(Collection<FileStat> list) {
			Iterator<SoftReference<Receiver>> iterator = mReceivers.iterator();
			while (iterator.hasNext()) {
				SoftReference<Receiver> sr = iterator.next();
				if (sr.get() == null) {
					iterator.remove();
				} else {
					sr.get().onUpdate(makeCopy(list));
				}
			}
		}

		private void updated() {
			mState = STATE_UPDATED;
			notifyUpdated();

			// Waiting operations run only after receivers hear onUpdated, then the list is
			// emptied.
			doWaitings();
		}

		private void doWaitings() {
			for (Runnable runnable : mWaitingList) {
				runnable.run();
			}
			mWaitingList.clear();
		}

		private void notifyUpdated() {
			Iterator<SoftReference<Receiver>> iterator = mReceivers.iterator();
			while (iterator.hasNext()) {
				SoftReference<Receiver> sr = iterator.next();
				if (sr.get() == null) {
					iterator.remove();
				} else {
					sr.get().onUpdated();
				}
			}
		}

		/**
		 * Adds a new reference on every call, even for a receiver already listed. Only its first
		 * registration replays the cache: nothing while idle or in STATE_MORE, clones while
		 * updating, and clones plus onUpdated once finished.
		 */
		private void register(Receiver receiver) {
			if (receiver != null) {
				mReceivers.add(new SoftReference<Receiver>(receiver));
				if (!receiver.inited()) {
					// init
					switch (mState) {
					case STATE_UPDATING:
						receiver.onUpdate(makeCopy(data.values()));
						break;
					case STATE_UPDATED:
						receiver.onUpdate(makeCopy(data.values()));
						receiver.onUpdated();
						break;
					}
				}
			}
		}

		/**
		 * Removes every reference to this receiver, including duplicates from repeated register
		 * calls, along with cleared references; its inited flag stays set, so registering it again
		 * gives no replay.
		 */
		private void unregister(Receiver receiver) {
			Iterator<SoftReference<Receiver>> iterator = mReceivers.iterator();
			while (iterator.hasNext()) {
				SoftReference<Receiver> sr = iterator.next();
				if (sr.get() == null || sr.get() == receiver) {
					iterator.remove();
				}
			}
		}
	}
}
