/*
 * Defines a Binder interface for calls between processes about plugins: fetching provider binders,
 * registering clients and service clients, checking whether a component may run, starting
 * activities and plugins, listing running plugins, looking up pids, killing a process and
 * delivering activity results. Stub is the receiving side and is subclassed by whatever implements
 * the abstract methods; Proxy, handed out by Stub.asInterface, is the sending side. Each Proxy
 * method writes the interface token and its arguments into pooled Parcels, transacts
 * synchronously, rethrows any exception the other side reported, then reads the result.
 * Stub.onTransact checks the token, unpacks the same values, calls the abstract method, and writes
 * a no-exception marker followed by the result.
 */
package com.selredex.double_another.client;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder interface whose transaction codes 1 to 12 and argument order are shared by Proxy and
 * Stub.onTransact; changing either side alone breaks every call.
 */
public interface IDockerClient extends IInterface {
	public abstract static class Stub extends Binder implements IDockerClient {
		private static class Proxy implements IDockerClient {
			/**
			 * The binder that every call transacts on. asBinder returns it, so passing a Proxy
			 * back across Binder sends the original remote binder.
			 */
			private android.os.IBinder mRemote;

			Proxy(android.os.IBinder remote) {
				mRemote = remote;
			}

			@Override
			public android.os.IBinder asBinder() {
				return mRemote;
			}

			@Override
			public android.os.IBinder acquireProviderBinder(
					android.content.pm.ProviderInfo providerinfo)
					throws RemoteException {
				// Parcels come from the shared pool and are recycled in finally, so they go back
				// to the pool even when transact or readException throws.
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				android.os.IBinder binder;
				try {
					data.writeInterfaceToken("com.selredex.double_another.client.IDockerClient");
					// A nullable parcelable is written as a 1 or 0 presence flag followed by the
					// object; case 3 reads the flag first, so a null ProviderInfo arrives there as
					// null.
					if (providerinfo != null) {
						data.writeInt(1);
						providerinfo.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					// Flags 0 makes a two-way call, so the thread blocks until the reply has been
					// filled.
					mRemote.transact(3, data, reply, 0);
					// Reads the status header the Stub wrote. If the other side recorded an
					// exception, it is rethrown here, before any result is read.
					reply.readException();
					// A null binder written by the Stub reads back as null.
					binder = reply.readStrongBinder();
				} finally {
					reply.recycle();
					data.recycle();
				}

				return binder;
			}

			@Override
			public void registerServiceClient(IDockerClient dockerClient,
					android.os.IBinder binder,
					android.content.ComponentName componentname)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					data.writeInterfaceToken("com.selredex.double_another.client.IDockerClient");

					// The client travels as its binder, or as null; case 4 turns it back into an
					// IDockerClient with asInterface.
					data.writeStrongBinder(dockerClient != null ? dockerClient
							.asBinder() : null);
					data.writeStrongBinder(binder);
					if (componentname != null) {
						data.writeInt(1);
						componentname.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}

					mRemote.transact(4, data, reply, 0);

					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void registerClient(IDockerClient dockerClient,
					android.os.IBinder binder) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					data.writeInterfaceToken("com.selredex.double_another.client.IDockerClient");

					data.writeStrongBinder(dockerClient != null ? dockerClient
							.asBinder() : null);
					data.writeStrongBinder(binder);

					mRemote.transact(5, data, reply, 0);

					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public boolean isComponentAllowed(
					android.content.ComponentName componentname, int pid)
					throws RemoteException {
				// Any nonzero answer counts as allowed; only 0 gives false.
				boolean flag = true;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				boolean result;
				try {
					data.writeInterfaceToken("com.selredex.double_another.client.IDockerClient");
					if (componentname != null) {
						data.writeInt(1);
						componentname.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					data.writeInt(pid);
					mRemote.transact(6, data, reply, 0);
					reply.readException();
					int answer = reply.readInt();
					if (answer == 0) {
						flag = false;
					}
					result = flag;
				} finally {
					reply.recycle();
					data.recycle();
				}

				return result;
			}

			@Override
			public boolean startActivities(android.os.IBinder binder,
					android.content.Intent intents[],
					android.os.Bundle bundle) throws RemoteException {
				boolean result;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				result = false;
				try {

					data.writeInterfaceToken("com.selredex.double_another.client.IDockerClient");

					data.writeStrongBinder(binder);
					// writeTypedArray records the length first, -1 for a null array, and
					// createTypedArray in case 7 uses it to rebuild the array, null included.
					data.writeTypedArray(intents, 0);

					if (bundle != null) {
						data.writeInt(1);
						bundle.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}

					mRemote.transact(7, data, reply, 0);

					reply.readException();

					if (reply.readInt() == 0) {
						result = false;
					} else {
						result = true;
					}
				} finally {
					reply.recycle();
					data.recycle();
				}

				return result;
			}

			@Override
			public List getRunningPlugins() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				// A null list written by the Stub also reads back as null.
				List list = null;
				try {
					data.writeInterfaceToken("com.selredex.double_another.client.IDockerClient");

					mRemote.transact(8, data, reply, 0);

					reply.readException();

					// Elements that need a class loader are resolved with the loader of Proxy.
					list = reply
							.readArrayList(getClass().getClassLoader());
				} finally {
					reply.recycle();
					data.recycle();
				}

				return list;
			}

			@Override
			public int getVersion() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				int result = 0;

				try {
					data.writeInterfaceToken("com.selredex.double_another.client.IDockerClient");

					// Code 1 carries nothing beyond the token, and its reply is the single int
					// that getVersion returns.
					mRemote.transact(1, data, reply, 0);
					reply.readException();
					result = reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}

				return result;
			}

			@Override
			public int startPlugin(int type, android.os.IBinder binder,
					android.os.Bundle bundle) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				int result = 0;
				try {

					data.writeInterfaceToken("com.selredex.double_another.client.IDockerClient");
					// type goes first, then the binder, then the flagged bundle: the same order in
					// which case 11 reads them.
					data.writeInt(type);
					data.writeStrongBinder(binder);
					if (bundle != null) {
						data.writeInt(1);
						bundle.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}

					mRemote.transact(11, data, reply, 0);
					reply.readException();
					result = reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}

				return result;
			}

			@Override
			public int getPidByPackage(String packageName) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				int result = 0;

				try {
					data.writeInterfaceToken("com.selredex.double_another.client.IDockerClient");
					// writeString accepts null, and readString in case 2 then returns null.
					data.writeString(packageName);

					mRemote.transact(2, data, reply, 0);
					reply.readException();

					result = reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}

				return result;
			}

			@Override
			public int queryPid(android.os.IBinder binder)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				int result = 0;

				try {

					data.writeInterfaceToken("com.selredex.double_another.client.IDockerClient");

					data.writeStrongBinder(binder);

					mRemote.transact(9, data, reply, 0);
					reply.readException();

					result = reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}

				return result;
			}

			@Override
			public void killProcess() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();

				try {
					data.writeInterfaceToken("com.selredex.double_another.client.IDockerClient");

					// Only the token and the status header travel. transact can still throw
					// RemoteException, for instance when the remote process is already dead.
					mRemote.transact(10, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public boolean dispatchIntent(android.os.IBinder binder, int requestCode,
					int resultCode, Intent intent) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				int result = 0;
				try {
					data.writeInterfaceToken("com.selredex.double_another.client.IDockerClient");

					data.writeStrongBinder(binder);
					data.writeInt(requestCode);
					data.writeInt(resultCode);
					if (intent != null) {
						data.writeInt(1);
						intent.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}

					mRemote.transact(12, data, reply, 0);

					reply.readException();
					result = reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}

				// Turns the reply int into a boolean: 0 gives false, any other value true.
				return result != 0;
			}
		}

		/**
		 * Registers this object under the descriptor, so queryLocalInterface in asInterface finds
		 * it when caller and Stub share a process.
		 */
		public Stub() {
			attachInterface(this, "com.selredex.double_another.client.IDockerClient");
		}

		/**
		 * Returns null for a null binder, the local object when the binder lives in this process,
		 * and otherwise a new Proxy on every call.
		 */
		public static IDockerClient asInterface(android.os.IBinder remote) {
			IDockerClient dockerClient = null;

			if (remote != null) {
				IInterface iInterface = remote.queryLocalInterface("com.selredex.double_another.client.IDockerClient");
				// The instanceof check means only a real IDockerClient registered under the
				// descriptor is returned directly; anything else gets a Proxy.
				if ((iInterface != null) && (iInterface instanceof IDockerClient)) {
					dockerClient = (IDockerClient) iInterface;
				} else {
					dockerClient = new Proxy(remote);
				}
			}

			return dockerClient;
		}

		@Override
		public android.os.IBinder asBinder() {
			// A Stub is its own binder, so passing it to another process sends this object.
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			// Every case reads its arguments in exactly the order the matching Proxy method
			// writes them.
			switch (code) {
			default:
				// Unknown codes go to Binder.onTransact, which handles the framework's built-in
				// codes and returns false for the rest.
				return super.onTransact(code, data, reply, flags);

			// Answers a descriptor query without enforcing the token.
			case INTERFACE_TRANSACTION:
				reply.writeString("com.selredex.double_another.client.IDockerClient");
				return true;

			case 1:
				// enforceInterface throws SecurityException when the token in data does not match
				// this descriptor, so a mismatched caller never reaches getVersion.
				data.enforceInterface("com.selredex.double_another.client.IDockerClient");
				int version = getVersion();
				reply.writeNoException();
				reply.writeInt(version);
				return true;

			case 11:
				data.enforceInterface("com.selredex.double_another.client.IDockerClient");
				int type = data.readInt();
				android.os.IBinder binder = data.readStrongBinder();
				android.os.Bundle bundle;
				int startResult;
				if (data.readInt() != 0) {
					// The presence flag read just above decides whether a Bundle follows; reading
					// one without the flag would misparse a null bundle.
					bundle = android.os.Bundle.CREATOR.createFromParcel(data);
				} else {
					bundle = null;
				}
				startResult = startPlugin(type, binder, bundle);
				// writeNoException must come before the result, so that readException in Proxy
				// leaves the read position at the result.
				reply.writeNoException();
				reply.writeInt(startResult);
				return true;

			case 4:
				data.enforceInterface("com.selredex.double_another.client.IDockerClient");

				// A null binder yields a null client, and a binder from this process yields the
				// local object rather than a Proxy.
				IDockerClient dockerClient = com.selredex.double_another.client.IDockerClient.Stub
						.asInterface(data.readStrongBinder());

				android.os.IBinder serviceBinder = data.readStrongBinder();

				android.content.ComponentName componentname;

				if (data.readInt() != 0) {
					componentname = android.content.ComponentName.CREATOR
							.createFromParcel(data);
				} else {
					componentname = null;
				}

				registerServiceClient(dockerClient, serviceBinder, componentname);
				reply.writeNoException();
				return true;

			case 5:
				data.enforceInterface("com.selredex.double_another.client.IDockerClient");

				IDockerClient client = com.selredex.double_another.client.IDockerClient.Stub
						.asInterface(data.readStrongBinder());

				android.os.IBinder clientBinder = data.readStrongBinder();

				registerClient(client, clientBinder);
				reply.writeNoException();
				return true;

			case 3:
				data.enforceInterface("com.selredex.double_another.client.IDockerClient");

				android.content.pm.ProviderInfo providerinfo;
				android.os.IBinder providerBinder;

				if (data.readInt() != 0) {
					providerinfo = android.content.pm.ProviderInfo.CREATOR
							.createFromParcel(data);
				} else {
					providerinfo = null;
				}
				providerBinder = acquireProviderBinder(providerinfo);
				reply.writeNoException();
				// The binder is written after the no-exception marker; a null binder is allowed
				// and reaches Proxy as null.
				reply.writeStrongBinder(providerBinder);
				return true;

			case 7:
				data.enforceInterface("com.selredex.double_another.client.IDockerClient");

				android.os.IBinder startBinder = data.readStrongBinder();

				// Each element is rebuilt through Intent.CREATOR, and elements written as null
				// stay null.
				android.content.Intent intents[] = data
						.createTypedArray(android.content.Intent.CREATOR);

				android.os.Bundle options;

				if (data.readInt() != 0) {
					options = android.os.Bundle.CREATOR
							.createFromParcel(data);
				} else {
					options = null;
				}

				boolean started = startActivities(startBinder, intents, options);

				reply.writeNoException();

				// Booleans travel as 1 or 0; Proxy treats any nonzero value as true.
				if (started) {
					reply.writeInt(1);
				} else {
					reply.writeInt(0);
				}

				return true;

			case 6:
				data.enforceInterface("com.selredex.double_another.client.IDockerClient");

				int callingPid;
				android.content.ComponentName component;
				if (data.readInt() != 0) {
					component = android.content.ComponentName.CREATOR
							.createFromParcel(data);
				} else {
					component = null;
				}
				// The pid is read after the optional component, as Proxy writes it. Reading it
				// first would take the presence flag as the pid, so a present component would
				// arrive as pid 1.
				callingPid = data.readInt();

				boolean allowed = isComponentAllowed(component, callingPid);
				reply.writeNoException();

				if (allowed) {
					reply.writeInt(1);
				} else {
					reply.writeInt(0);
				}

				return true;

			case 8:
				data.enforceInterface("com.selredex.double_another.client.IDockerClient");

				List list = getRunningPlugins();
				reply.writeNoException();
				// writeList writes -1 for a null list, which Proxy's readArrayList turns back into
				// null; each element must be a type Parcel.writeValue supports.
				reply.writeList(list);
				return true;

			case 9:
				data.enforceInterface("com.selredex.double_another.client.IDockerClient");

				android.os.IBinder pidBinder = data.readStrongBinder();

				int pid = queryPid(pidBinder);
				reply.writeNoException();
				reply.writeInt(pid);
				return true;
				
			case 2:
				data.enforceInterface("com.selredex.double_another.client.IDockerClient");
				String packageName = data.readString();

				int packagePid = getPidByPackage(packageName);
				reply.writeNoException();
				reply.writeInt(packagePid);
				return true;

			case 10:
				data.enforceInterface("com.selredex.double_another.client.IDockerClient");

				// The reply is written only if killProcess returns.
				killProcess();
				reply.writeNoException();
				return true;

			case 12:
				data.enforceInterface("com.selredex.double_another.client.IDockerClient");

				android.os.IBinder dispatchBinder = data.readStrongBinder();

				int requestCode = data.readInt();
				int resultCode = data.readInt();
				android.content.Intent intent;
				boolean dispatched;
				if (data.readInt() != 0) {
					intent = android.content.Intent.CREATOR
							.createFromParcel(data);
				} else {
					intent = null;
				}
				// The values pass to dispatchIntent in the order they were read from the parcel.
				dispatched = dispatchIntent(dispatchBinder, requestCode, resultCode, intent);
				reply.writeNoException();
				if (dispatched) {
					reply.writeInt(1);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
		}

	}

	/**
	 * An implementation may return null, and the caller then receives null.
	 */
	public abstract android.os.IBinder acquireProviderBinder(
			android.content.pm.ProviderInfo providerinfo)
			throws RemoteException;

	/**
	 * requestCode and resultCode go in that order, as Proxy writes them.
	 */
	public abstract boolean dispatchIntent(android.os.IBinder binder, int requestCode,
			int resultCode, android.content.Intent intent) throws RemoteException;

	/**
	 * The Stub sends this list with writeList, so every element must be a value Parcel can write.
	 */
	public abstract List getRunningPlugins() throws RemoteException;

	public abstract int getVersion() throws RemoteException;

	/**
	 * pid is passed through exactly as the caller wrote it; the Stub does not replace it with the
	 * Binder calling pid.
	 */
	public abstract boolean isComponentAllowed(
			android.content.ComponentName componentname, int pid)
			throws RemoteException;

	public abstract void killProcess() throws RemoteException;

	public abstract int queryPid(android.os.IBinder binder)
			throws RemoteException;

	public abstract int getPidByPackage(String packageName) throws RemoteException;

	public abstract void registerClient(IDockerClient dockerClient,
			android.os.IBinder binder) throws RemoteException;

	public abstract void registerServiceClient(IDockerClient dockerClient,
			android.os.IBinder binder, android.content.ComponentName componentname)
			throws RemoteException;

	public abstract boolean startActivities(android.os.IBinder binder,
			android.content.Intent intents[], android.os.Bundle bundle)
			throws RemoteException;

	/**
	 * Whatever int this returns goes back unchanged through case 11.
	 */
	public abstract int startPlugin(int type, android.os.IBinder binder,
			android.os.Bundle bundle) throws RemoteException;

}
