/*
 * Binder interface the explorer side uses to push file listings back to a registered client.
 * onUpdate carries a list of FileStat entries, and onUpdated signals that the listing is complete.
 * Stub decodes incoming transactions and calls the abstract methods, while Proxy encodes calls
 * into parcels. Unlike IExplorer, both calls are one-way: the caller does not wait, and it
 * receives no reply and no remote exception.
 */
package com.braratec.apps.finder.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.braratec.apps.lib.syscompat.model.FileStat;

import java.util.List;

public interface IExplorerCallback extends IInterface {
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends Binder implements
			IExplorerCallback {
		private static final String DESCRIPTOR = "com.braratec.apps.finder.aidl.IExplorerCallback";

		/** Construct the stub at attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IExplorerCallback interface,
		 * generating a proxy if needed.
		 */
		public static com.braratec.apps.finder.aidl.IExplorerCallback asInterface(
				android.os.IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof com.braratec.apps.finder.aidl.IExplorerCallback))) {
				return ((com.braratec.apps.finder.aidl.IExplorerCallback) iin);
			}
			return new com.braratec.apps.finder.aidl.IExplorerCallback.Stub.Proxy(
					obj);
		}

		@Override
		public android.os.IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, android.os.Parcel data,
				android.os.Parcel reply, int flags) throws android.os.RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_onUpdate: {
				data.enforceInterface(DESCRIPTOR);
				java.util.List<com.braratec.apps.lib.syscompat.model.FileStat> list;
				list = data
						.createTypedArrayList(com.braratec.apps.lib.syscompat.model.FileStat.CREATOR);
				this.onUpdate(list);
				// No reply is written, because the proxy sends these calls one-way with a null
				// reply parcel.
				return true;
			}
			case TRANSACTION_onUpdated: {
				data.enforceInterface(DESCRIPTOR);
				this.onUpdated();
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		/** Proxy implementation for remote-side access. */
		private static class Proxy implements com.braratec.apps.finder.aidl.IExplorerCallback {
			private android.os.IBinder mRemote;

			Proxy(android.os.IBinder remote) {
				mRemote = remote;
			}

			@Override
			public android.os.IBinder asBinder() {
				return mRemote;
			}

			public java.lang.String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void onUpdate(
					java.util.List<com.braratec.apps.lib.syscompat.model.FileStat> list)
					throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeTypedList(list);
					// With FLAG_ONEWAY, transact returns without waiting for the receiver. Only
					// the request parcel is needed, and it is recycled afterwards.
					mRemote.transact(Stub.TRANSACTION_onUpdate, _data, null,
							IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void onUpdated() throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_onUpdated, _data, null,
							IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
		}

		/**
		 * These codes reuse the same values as IExplorer's. Each binder is dispatched by its own
		 * Stub, so the two sets never meet.
		 */
		static final int TRANSACTION_onUpdate = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_onUpdated = (IBinder.FIRST_CALL_TRANSACTION + 1);
	}

	/**
	 * 回调更新后的文件列表。
	 */
	public void onUpdate(List<FileStat> list) throws RemoteException;

	/**
	 * 文件列表更新完成时回调。
	 */
	public void onUpdated() throws RemoteException;
}
