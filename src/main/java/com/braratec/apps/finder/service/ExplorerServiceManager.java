/*
 * Binds to FinderService on construction and keeps the IExplorer proxy so callers can register and
 * unregister IExplorerCallback objects. The proxy is set only in onServiceConnected, so register()
 * and unregister() return false until the asynchronous bind completes. On disconnect the
 * connection unbinds, drops the proxy and binds again with a fresh ServiceConnection.
 */
package com.braratec.apps.finder.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.braratec.apps.finder.aidl.IExplorer;
import com.braratec.apps.finder.aidl.IExplorerCallback;

public final class ExplorerServiceManager {
	private final static boolean DEBUG = false;
	private final static String TAG = ExplorerServiceManager.class.getSimpleName();

	private Context mContext;
	private IExplorer mService;
	private IBinder.DeathRecipient mDeathRecipient = new IBinder.DeathRecipient() {
		@Override
		public void binderDied() {
		}
	};
	// ServiceConnection
	private ServiceConnection mConnection;

	ExplorerServiceManager(Context context) {
		mContext = context;
		bind();
	}

	private void bind() {
		mConnection = new ExplorerServiceConnect();
		// The intent carries the IExplorer interface name as action and FinderService as explicit
		// class; BIND_AUTO_CREATE creates the service if it is not running.
		mContext.bindService(new Intent(IExplorer.class.getName()).setClass(mContext, FinderService.class), mConnection,
				Context.BIND_AUTO_CREATE);
	}

	private void unbind() {
		if (mService != null) {
			mService.asBinder().unlinkToDeath(mDeathRecipient, 0);
		}
		if (mConnection != null) {
			mContext.unbindService(mConnection);
			mConnection = null;
		}
		mService = null;
	}

	/**
	 * Returns true only when a proxy exists and the call threw no RemoteException.
	 */
	public boolean register(IExplorerCallback cb) {
		if (mService != null) {
			try {
				mService.registerCallback(cb);
				return true;
			} catch (RemoteException e) {
				// ignore
			}
		}
		return false;
	}

	public boolean unregister(IExplorerCallback cb) {
		if (mService != null) {
			try {
				mService.unregisterCallback(cb);
				return true;
			} catch (RemoteException e) {
				// ignore
			}
		}
		return false;
	}

	class ExplorerServiceConnect implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			if (service != null) {
				mService = IExplorer.Stub.asInterface(service);
				try {
					mService.asBinder().linkToDeath(mDeathRecipient, 0);
				} catch (RemoteException e) {
					// ignore
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// unbind() clears the proxy first, so register() reports false until the new binding
			// connects.
			unbind();
			bind();
		}

	}

}
