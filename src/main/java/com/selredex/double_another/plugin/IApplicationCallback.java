package com.selredex.double_another.plugin;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder a plugin process registers with the router (BaseRouter.registerCallback) together with
 * its pid; the router links to its death to clean up after the process. It carries no calls of its
 * own.
 */
public interface IApplicationCallback extends IInterface {
	public abstract static class Stub extends Binder implements IApplicationCallback {
		private static final String DESCRIPTOR = "com.selredex.double_another.plugin.IApplicationCallback";

		private static class Proxy implements IApplicationCallback {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}
		}

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns null for a null binder, the local object when the binder lives in this process,
		 * and otherwise a new Proxy.
		 */
		public static IApplicationCallback asInterface(IBinder remote) {
			if (remote == null) {
				return null;
			}
			IInterface iInterface = remote.queryLocalInterface(DESCRIPTOR);
			if (iInterface instanceof IApplicationCallback) {
				return (IApplicationCallback) iInterface;
			}
			return new Proxy(remote);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			if (code == IBinder.INTERFACE_TRANSACTION) {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}
	}
}
