package com.selredex.double_another.client;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback a launching process hands to ActivityRouter.startActivity. The router tells it whether
 * the launch was cold (onColdLaunch) and when the target activity has been created
 * (onActivityCreate). Transaction codes 1 and 2 are shared by Proxy and Stub.onTransact.
 */
public interface IActivityCallback extends IInterface {
	public abstract static class Stub extends Binder implements IActivityCallback {
		private static final String DESCRIPTOR = "com.selredex.double_another.client.IActivityCallback";

		private static class Proxy implements IActivityCallback {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public void onActivityCreate() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(1, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void onColdLaunch(boolean coldStart, Intent intent) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(coldStart ? 1 : 0);
					if (intent != null) {
						data.writeInt(1);
						intent.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					mRemote.transact(2, data, reply, 0);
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
		public static IActivityCallback asInterface(IBinder remote) {
			if (remote == null) {
				return null;
			}
			IInterface iInterface = remote.queryLocalInterface(DESCRIPTOR);
			if (iInterface instanceof IActivityCallback) {
				return (IActivityCallback) iInterface;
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
			switch (code) {
			default:
				return super.onTransact(code, data, reply, flags);

			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;

			case 1:
				data.enforceInterface(DESCRIPTOR);
				onActivityCreate();
				reply.writeNoException();
				return true;

			case 2:
				data.enforceInterface(DESCRIPTOR);
				boolean coldStart = data.readInt() != 0;
				Intent intent;
				if (data.readInt() != 0) {
					intent = Intent.CREATOR.createFromParcel(data);
				} else {
					intent = null;
				}
				onColdLaunch(coldStart, intent);
				reply.writeNoException();
				return true;
			}
		}
	}

	public abstract void onActivityCreate() throws RemoteException;

	/**
	 * coldStart is false when an existing task was only moved to the front.
	 */
	public abstract void onColdLaunch(boolean coldStart, Intent intent) throws RemoteException;
}
