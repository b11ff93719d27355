/*
 * Runs one scan of every storage device root, caches the FileStat results by path and streams them
 * to remote IExplorerCallback clients. All state lives on one HandlerThread: the constructor posts
 * MSG_START, the scanner listener posts MSG_PROGRESS and MSG_FINISHED, and the binder methods post
 * MSG_REGISTER and MSG_UNREGISTER, so data, mState and mCallbacks are handled only by the handler.
 * A client that registers mid-scan gets the cached entries and then later batches; one that
 * registers after the scan gets the whole cache followed by onUpdated.
 */
package com.braratec.apps.finder.service;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.braratec.apps.finder.aidl.IExplorer;
import com.braratec.apps.finder.aidl.IExplorerCallback;
import com.braratec.apps.lib.fss.FileFindCondition;
import com.braratec.apps.lib.fss.FileScanner;
import com.braratec.apps.lib.fss.action.ICondition;
import com.braratec.apps.lib.fss.i.IScanner;
import com.braratec.apps.lib.storage.StorageDeviceManager;
import com.braratec.apps.lib.syscompat.SupportSys;
import com.braratec.apps.lib.syscompat.model.FileStat;
import com.braratec.apps.lib.util.PlatformUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ExplorerService extends IExplorer.Stub {

	private final static boolean DEBUG = false;
	private final static String TAG = "fs";
	// state
	private static final int STATE_IDLE = 0;
	/**
	 * The state only moves forward: idle until the first batch is handled, updating while batches
	 * arrive, and updated once the finish message is handled, straight from idle if no batch came.
	 */
	private static final int STATE_UPDATING = 1;
	private static final int STATE_UPDATED = 2;
	// message
	private static final int MSG_START = 0;
	private static final int MSG_PROGRESS = 1;
	private static final int MSG_FINISHED = 2;
	private static final int MSG_REGISTER = 3;
	private static final int MSG_UNREGISTER = 4;
	private static final int MSG_RELOAD = 5;
	// data --------
	private HandlerThread mThread = new HandlerThread("global.task");
	private Handler mHandler;
	/**
	 * Keyed by FileStat.mPath, so a later entry for a path already seen replaces the earlier one.
	 */
	private Map<String, FileStat> data = new HashMap<String, FileStat>();
	private Context mContext;
	private int mState = STATE_IDLE;
	
	private RemoteCallbackList<IExplorerCallback> mCallbacks;

	/**
	 * The thread is started before getLooper(), which returns null for a thread that is not alive;
	 * posting MSG_START here makes the scan begin as soon as the handler thread picks it up.
	 */
	ExplorerService(Context context) {
		mCallbacks = new RemoteCallbackList<IExplorerCallback>();
		mContext = context.getApplicationContext();
		mThread.start();
		mHandler = new LocalHandler(mThread.getLooper());
		Message message = mHandler.obtainMessage(MSG_START);
		mHandler.sendMessage(message);
	}
	
	@Override
	public void registerCallback(IExplorerCallback cb) {
		// Called on a binder thread, so it only posts the callback; the list change and replay
		// happen on the handler thread in message order.
		Message message = mHandler.obtainMessage(MSG_REGISTER);
		message.obj = cb;
		mHandler.sendMessage(message);
	}

	@Override
	public void unregisterCallback(IExplorerCallback cb) {
		Message message = mHandler.obtainMessage(MSG_UNREGISTER);
		message.obj = cb;
		mHandler.sendMessage(message);
	}

	private class LocalHandler extends Handler {
		public LocalHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Messages are handled one at a time in arrival order, so a client registered before a
			// batch is processed gets that batch through notifyUpdate rather than in its replay,
			// and never both.
			switch (msg.what) {
			case MSG_START:
				if (mState == STATE_IDLE) {
					// run task
					runExplorerTask();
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
			case MSG_REGISTER:{
				IExplorerCallback cb = (IExplorerCallback) msg.obj;
				register(cb);
				}
				break;
			case MSG_UNREGISTER:{
				IExplorerCallback cb = (IExplorerCallback) msg.obj;
				unregister(cb);
				}
				break;
			default:
				break;
			}
		}

		/**
		 * Each storage device root, keyed by absolute path, gets its own FileFindCondition loaded
		 * from the s.dat asset. The listener only posts messages, so results reach data on the
		 * handler thread whatever thread the scanner reports from.
		 */
		private void runExplorerTask() {
			if (mState == STATE_IDLE) {
				Map<String, ICondition> rootMap = new HashMap<String, ICondition>();
				for (File f : StorageDeviceManager.getInstance(mContext).getDeviceFiles().values()) {
					rootMap.put(f.getAbsolutePath(), new FileFindCondition(PlatformUtils.loadAssetsFile(mContext, "s.dat")));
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
			}
		}

		private void update(List<FileStat> list) {
			// The first batch starts a fresh map. register() only reads data once the state is
			// past idle, and a scan that reports no batch finishes with the empty initial map.
			if (mState == STATE_IDLE) {
				data = new HashMap<String, FileStat>();
				mState = STATE_UPDATING;
			}
			if (list != null && list.size() > 0) {
				for (FileStat fs : list) {
					data.put(fs.mPath, fs);
				}
				notifyUpdate(list);
			}
		}

		private void updated() {
			mState = STATE_UPDATED;
			notifyUpdated();
		}

		/**
		 * Every client receives the same batch list; a RemoteException from one client is ignored
		 * so the rest are still reached, and finishBroadcast must follow beginBroadcast in every
		 * case.
		 */
		private void notifyUpdate(List<FileStat> list) {
			final int N = mCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					mCallbacks.getBroadcastItem(i).onUpdate(list);
				} catch (RemoteException e) {
					// ignore
				}
			}
			mCallbacks.finishBroadcast();
		}

		private void notifyUpdated() {
			final int N = mCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					mCallbacks.getBroadcastItem(i).onUpdated();
				} catch (RemoteException e) {
					// ignore
				}
			}
			mCallbacks.finishBroadcast();
		}
		
		/**
		 * After adding the callback it is brought up to date from mState: nothing while idle, a
		 * new list of the cached values while updating, and that list plus onUpdated once
		 * finished. A RemoteException leaves the callback registered.
		 */
		private void register(IExplorerCallback cb){
			if(cb != null){
				mCallbacks.register(cb);
				// init
				try {
					switch(mState){
					case STATE_UPDATING:
						cb.onUpdate(new ArrayList<FileStat>(data.values()));
						break;
					case STATE_UPDATED:
						cb.onUpdate(new ArrayList<FileStat>(data.values()));
						cb.onUpdated();
						break;
					}
					
				} catch (RemoteException e) {
					// ignore
				}
			}
		}
		
		private void unregister(IExplorerCallback cb){
			if(cb != null){
				mCallbacks.unregister(cb);
			}
		}
		
	}
	
}
