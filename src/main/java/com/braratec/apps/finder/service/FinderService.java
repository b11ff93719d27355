/*
 * Android creates the service before any client binds, so the field is set by the time onBind
 * runs, and every client gets the same ExplorerService for as long as this service lives.
 */
package com.braratec.apps.finder.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hosts the explorer binder. The single ExplorerService is made in onCreate, which also queues its
 * scan, and every bind gets that same instance.
 */
public class FinderService extends Service {

	private ExplorerService mExplorerService;

	@Override
	public void onCreate() {
		super.onCreate();
		mExplorerService = new ExplorerService(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mExplorerService;
	}
}
