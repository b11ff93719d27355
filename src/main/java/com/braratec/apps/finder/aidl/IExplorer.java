/*
 * Binder interface through which a client registers and unregisters an IExplorerCallback with an
 * explorer-side object. Stub is the receiving side: it unpacks each incoming transaction by its
 * code and calls the matching abstract method. Proxy is the sending side: it writes the interface
 * token and the callback's binder into a parcel, then calls transact. asInterface chooses between
 * the two, returning the local object when the binder lives in the same process and a new Proxy
 * otherwise. Both calls are synchronous and read back any exception the remote side reports.
 */
package com.braratec.apps.finder.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IExplorer extends IInterface {
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends Binder implements IExplorer {
		/**
		 * Every request starts with this token, and enforceInterface checks it. The sender and the
		 * receiver must use exactly the same string.
		 */
		private static final String DESCRIPTOR = "com.braratec.apps.finder.aidl.IExplorer";

		/** Construct the stub at attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an IExplorer interface, generating a
		 * proxy if needed.
		 */
		public static com.braratec.apps.finder.aidl.IExplorer asInterface(
				android.os.IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// A local implementation is returned as is, so its calls skip parceling entirely.
			if (((iin != null) && (iin instanceof com.braratec.apps.finder.aidl.IExplorer))) {
				return ((com.braratec.apps.finder.aidl.IExplorer) iin);
			}
			return new com.braratec.apps.finder.aidl.IExplorer.Stub.Proxy(obj);
		}

		@Override
		public android.os.IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, android.os.Parcel data,
				android.os.Parcel reply, int flags) throws android.os.RemoteException {
			switch (code) {
			// This transaction is answered with the descriptor, which lets a caller ask which
			// interface the binder serves.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_registerCallback: {
				data.enforceInterface(DESCRIPTOR);
				com.braratec.apps.finder.aidl.IExplorerCallback cb;
				// The callback is rebuilt from the received binder. A null binder yields a null
				// callback, which is passed on unchanged.
				cb = com.braratec.apps.finder.aidl.IExplorerCallback.Stub
						.asInterface(data.readStrongBinder());
				this.registerCallback(cb);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_unregisterCallback: {
				data.enforceInterface(DESCRIPTOR);
				com.braratec.apps.finder.aidl.IExplorerCallback cb;
				cb = com.braratec.apps.finder.aidl.IExplorerCallback.Stub
						.asInterface(data.readStrongBinder());
				this.unregisterCallback(cb);
				reply.writeNoException();
				return true;
			}
			}
			// Any unknown code falls through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		/** Proxy implementation for remote-side access. */
		private static class Proxy implements com.braratec.apps.finder.aidl.IExplorer {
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
			public void registerCallback(
					com.braratec.apps.finder.aidl.IExplorerCallback cb)
					throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// A null callback is sent as a null binder.
					_data.writeStrongBinder((((cb != null)) ? (cb.asBinder())
							: (null)));
					mRemote.transact(Stub.TRANSACTION_registerCallback, _data,
							_reply, 0);
					// readException throws if the reply carries an exception. After a successful
					// call the stub writes a no-exception marker instead.
					_reply.readException();
				} finally {
					// Both parcels go back to the pool even when transact throws.
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void unregisterCallback(
					com.braratec.apps.finder.aidl.IExplorerCallback cb)
					throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder((((cb != null)) ? (cb.asBinder())
							: (null)));
					mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data,
							_reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}

		/**
		 * Codes count up from FIRST_CALL_TRANSACTION. Stub and Proxy must agree on them, so
		 * reordering these codes changes the wire format.
		 */
		static final int TRANSACTION_registerCallback = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_unregisterCallback = (IBinder.FIRST_CALL_TRANSACTION + 1);
	}

	public void registerCallback(IExplorerCallback cb) throws RemoteException;

	public void unregisterCallback(IExplorerCallback cb) throws RemoteException;
}
