/*
 * Carries install events between processes. A Proxy turns each callback into one synchronous
 * transaction that holds the interface token, the package name and either the progress or the
 * outcome. Stub.onTransact checks the token, reads the values back in the same order and calls the
 * implementation. A caller in the same process gets the Stub itself from asInterface, so its calls
 * skip the parcel path.
 */
package com.selredex.double_another.plugin;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback that hears the progress of a package install: onStarted, then any number of
 * onProgress, then onFinished. Transaction codes and argument order are shared by Proxy and
 * Stub.onTransact.
 */
public interface IPackageInstallCallback extends IInterface {
	/**
	 * An implementation extends Stub and defines the three callbacks. The same object is the
	 * binder handed across and the interface called locally.
	 */
	public abstract static class Stub extends Binder implements IPackageInstallCallback {
		private static final String DESCRIPTOR = "com.selredex.double_another.plugin.IPackageInstallCallback";

		/**
		 * Codes start at 1, the lowest code a Binder call may use. A new callback needs an unused
		 * code, and Proxy and Stub must use the same constant for it.
		 */
		static final int TRANSACTION_onStarted = 1;
		static final int TRANSACTION_onProgress = 2;
		static final int TRANSACTION_onFinished = 3;

		private static class Proxy implements IPackageInstallCallback {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public void onStarted(String pkgName) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(pkgName);
					// Flags 0 make the call synchronous, so the sending thread waits until
					// onStarted has returned on the other side. readException then rethrows any
					// exception recorded in the reply.
					mRemote.transact(TRANSACTION_onStarted, data, reply, 0);
					reply.readException();
				} finally {
					// Recycling in finally returns both parcels to the pool, even when transact or
					// readException throws.
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void onProgress(String pkgName, int progress) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(pkgName);
					data.writeInt(progress);
					mRemote.transact(TRANSACTION_onProgress, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void onFinished(String pkgName, boolean isSuccess) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(pkgName);
					// The boolean crosses as an int, and Stub treats any non-zero value as true.
					data.writeInt(isSuccess ? 1 : 0);
					mRemote.transact(TRANSACTION_onFinished, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns null for a null binder, the local object when the binder lives in this process,
		 * and otherwise a new Proxy.
		 */
		public static IPackageInstallCallback asInterface(IBinder remote) {
			if (remote == null) {
				return null;
			}
			IInterface iInterface = remote.queryLocalInterface(DESCRIPTOR);
			if (iInterface instanceof IPackageInstallCallback) {
				return (IPackageInstallCallback) iInterface;
			}
			return new Proxy(remote);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case IBinder.INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_onStarted:
				// Rejects a parcel whose leading token is not this descriptor before any argument
				// is read.
				data.enforceInterface(DESCRIPTOR);
				onStarted(data.readString());
				reply.writeNoException();
				return true;
			case TRANSACTION_onProgress: {
				data.enforceInterface(DESCRIPTOR);
				// The name goes into a local before the int is read, which keeps the read order
				// the same as Proxy.onProgress's write order.
				String pkgName = data.readString();
				onProgress(pkgName, data.readInt());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_onFinished: {
				data.enforceInterface(DESCRIPTOR);
				String pkgName = data.readString();
				onFinished(pkgName, data.readInt() != 0);
				reply.writeNoException();
				return true;
			}
			default:
				return super.onTransact(code, data, reply, flags);
			}
		}
	}

	/**
	 * When this is called through a Proxy, it runs in the implementing process while the caller's
	 * thread waits in transact.
	 */
	public abstract void onStarted(String pkgName) throws RemoteException;

	public abstract void onProgress(String pkgName, int progress) throws RemoteException;

	public abstract void onFinished(String pkgName, boolean isSuccess) throws RemoteException;
}
