/*
 * Turns each plugin manager call into one synchronous binder transaction and back. A caller gets
 * the interface from Stub.asInterface. A Proxy writes the interface token and the arguments into a
 * pooled Parcel, transacts with the call's code, then reads an exception header and the result
 * from the reply. In the serving process, Stub.onTransact checks the code range and the token,
 * reads the arguments in the same order, runs the abstract method and writes the header and the
 * result. writeTyped and readTyped give both sides one form for nullable parcelables, and several
 * Proxy helpers share one layout between pairs of calls that Stub decodes in a single branch.
 */
package com.selredex.double_another.plugin;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.selredex.double_another.client.IActivityCallback;
import com.selredex.double_another.client.IDockerClient;
import com.selredex.double_another.service.DroidNotificationRecord;
import com.selredex.helper.compat.MyRunningTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Binder interface of the plugin manager (PackageSetting in the CoreService). Transaction codes
 * and argument order are shared by Proxy and Stub.onTransact; changing either side alone breaks
 * every call. The router calls carry no pid or uid of the caller: the service takes them from the
 * binder call.
 */
public interface IPluginManager extends IInterface {
	/**
	 * The serving side extends Stub and implements the abstract methods. Each remote call reaches
	 * them through onTransact on a binder thread of the serving process, so several callers can be
	 * inside them at once.
	 */
	public abstract static class Stub extends Binder implements IPluginManager {
		private static final String DESCRIPTOR = "com.selredex.double_another.plugin.IPluginManager";

		/**
		 * Codes run without gaps from 1 to 56, and onTransact bounds its range check by the first
		 * and the last of them. A new call needs the next free code, the same constant on both
		 * sides, and the upper bound of that check moved to it.
		 */
		static final int TRANSACTION_resolveActivityInfo = 1;
		static final int TRANSACTION_resolveServiceInfo = 2;
		static final int TRANSACTION_queryIntentActivities = 3;
		static final int TRANSACTION_queryIntentReceivers = 4;
		static final int TRANSACTION_getPackageInfo = 5;
		static final int TRANSACTION_reportMyProcessName = 6;
		static final int TRANSACTION_startServiceByService = 7;
		static final int TRANSACTION_insertNotification = 8;
		static final int TRANSACTION_queryNotification = 9;
		static final int TRANSACTION_cancelNotificatoin = 10;
		static final int TRANSACTION_updateNotification = 11;
		static final int TRANSACTION_getSystemSettingFromTable = 12;
		static final int TRANSACTION_setSystemSettingToTable = 13;
		static final int TRANSACTION_onReportEvent = 14;
		static final int TRANSACTION_getUserManager = 15;
		static final int TRANSACTION_isUserRunning = 16;
		static final int TRANSACTION_getVirtualUid = 17;
		static final int TRANSACTION_registerCallback = 18;
		static final int TRANSACTION_acquireProvider = 19;
		static final int TRANSACTION_resolveService = 20;
		static final int TRANSACTION_getProcessNameForPid = 21;
		static final int TRANSACTION_acquireService = 22;
		static final int TRANSACTION_onActivityCreated = 23;
		static final int TRANSACTION_onActivityDestroyed = 24;
		static final int TRANSACTION_onNewIntent = 25;
		static final int TRANSACTION_onServiceCreated = 26;
		static final int TRANSACTION_onServiceDestroyed = 27;
		static final int TRANSACTION_onProviderCreated = 28;
		static final int TRANSACTION_getProcessItems = 29;
		static final int TRANSACTION_selectActivity = 30;
		static final int TRANSACTION_resolveActivity = 31;
		static final int TRANSACTION_getServiceMimeType = 32;
		static final int TRANSACTION_bindService = 33;
		static final int TRANSACTION_unbindService = 34;
		static final int TRANSACTION_stopService = 35;
		static final int TRANSACTION_registerReceiver = 36;
		static final int TRANSACTION_handleResult = 37;
		static final int TRANSACTION_enqueueBroadcast = 38;
		static final int TRANSACTION_requestKillProcess = 39;
		static final int TRANSACTION_onBinderStateChanged = 40;
		static final int TRANSACTION_startActivity = 41;
		static final int TRANSACTION_killPackages = 42;
		static final int TRANSACTION_killProcesses = 43;
		static final int TRANSACTION_getProcessPid = 44;
		static final int TRANSACTION_checkAllowed = 45;
		static final int TRANSACTION_getPackageNameForToken = 46;
		static final int TRANSACTION_registerIntentSender = 47;
		static final int TRANSACTION_getVUidForIntentSender = 48;
		static final int TRANSACTION_getProcessCount = 49;
		static final int TRANSACTION_getComponentsForPackage = 50;
		static final int TRANSACTION_getRunningTask = 51;
		static final int TRANSACTION_getCallingPackage = 52;
		static final int TRANSACTION_getCallingActivity = 53;
		static final int TRANSACTION_dealPendingIntent = 54;
		static final int TRANSACTION_unregisterBinder = 55;
		static final int TRANSACTION_queueForResult = 56;

		/**
		 * A nullable parcelable goes as a 1/0 marker followed by the object, matching readTyped.
		 */
		static void writeTyped(Parcel parcel, Parcelable value) {
			// Example: a null Intent becomes the single int 0, and a present one becomes the int 1
			// followed by its fields, so readTyped knows whether to call the creator. Flags 0
			// write the object in its ordinary form.
			if (value != null) {
				parcel.writeInt(1);
				value.writeToParcel(parcel, 0);
			} else {
				parcel.writeInt(0);
			}
		}

		/**
		 * Must be called at the exact position where writeTyped wrote. Any non-zero marker counts
		 * as present, and a 0 marker returns null without calling the creator.
		 */
		static <T> T readTyped(Parcel parcel, Parcelable.Creator<T> creator) {
			return parcel.readInt() != 0 ? creator.createFromParcel(parcel) : null;
		}

		/**
		 * Caller-side proxy: each method writes its arguments to a Parcel, blocks on transact with
		 * flags 0 (not one-way), then reads the reply.
		 */
		private static class Proxy implements IPluginManager {
			/**
			 * The binder of the serving object, as passed to asInterface; every call of this proxy
			 * goes through it.
			 */
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			/**
			 * Sends the call and rethrows an exception written by the remote side, so the reply is
			 * positioned at the result afterwards.
			 */
			private void call(int code, Parcel data, Parcel reply) throws RemoteException {
				// Flags 0 block the calling thread until onTransact on the serving side has
				// returned and filled the reply.
				mRemote.transact(code, data, reply, 0);
				reply.readException();
			}

			/**
			 * Every Proxy method builds its data parcel with this helper, so the token always
			 * comes first, where Stub's enforceInterface looks for it. Replies are obtained bare
			 * because Stub writes no token into them.
			 */
			private Parcel obtain() {
				Parcel data = Parcel.obtain();
				data.writeInterfaceToken(DESCRIPTOR);
				return data;
			}

			@Override
			public ActivityInfo resolveActivityInfo(int vuid, Intent intent, int flags) throws RemoteException {
				Parcel data = obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInt(vuid);
					// The intent goes between the two ints. Stub reads vuid, then the intent, then
					// flags, so moving any of the three breaks the call.
					writeTyped(data, intent);
					data.writeInt(flags);
					call(TRANSACTION_resolveActivityInfo, data, reply);
					// The result is read before the finally block recycles the reply, so the
					// returned object no longer depends on the parcel.
					return readTyped(reply, ActivityInfo.CREATOR);
				} finally {
					// Both parcels go back to the pool in finally, even when transact or
					// readException throws.
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public ServiceInfo resolveServiceInfo(int vuid, Intent intent, int flags) throws RemoteException {
				Parcel data = obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInt(vuid);
					writeTyped(data, intent);
					data.writeInt(flags);
					call(TRANSACTION_resolveServiceInfo, data, reply);
					return readTyped(reply, ServiceInfo.CREATOR);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public List<ResolveInfo> queryIntentActivities(Intent intent, String resolvedType, int flags) throws RemoteException {
				Parcel data = obtain();
				Parcel reply = Parcel.obtain();
				try {
					writeTyped(data, intent);
					data.writeString(resolvedType);
					data.writeInt(flags);
					call(TRANSACTION_queryIntentActivities, data, reply);
					// Reads the list that Stub wrote with writeTypedList. A null list from the
					// service arrives as null, and an empty one as an empty list.
					return reply.createTypedArrayList(ResolveInfo.CREATOR);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public List<ResolveInfo> queryIntentReceivers(int userId, Intent intent, String resolvedType, int flags) throws RemoteException {
				Parcel data = obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInt(userId);
					writeTyped(data, intent);
					data.writeString(resolvedType);
					data.writeInt(flags);
					call(TRANSACTION_queryIntentReceivers, data, reply);
					return reply.createTypedArrayList(ResolveInfo.CREATOR);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public PackageInfo getPackageInfo(String packageName, int flags) throws RemoteException {
				Parcel data = obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeString(packageName);
					data.writeInt(flags);
					call(TRANSACTION_getPackageInfo, data, reply);
					return readTyped(reply, PackageInfo.CREATOR);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void reportMyProcessName(String stubProcessName, String packageName, String processName, IDockerClient client) throws RemoteException {
				Parcel data = obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeString(stubProcessName);
					data.writeString(packageName);
					data.writeString(processName);
					// A null client is sent as a null binder, which asInterface on the Stub side
					// turns back into null.
					data.writeStrongBinder(client != null ? client.asBinder() : null);
					call(TRANSACTION_reportMyProcessName, data, reply);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void startServiceByService(Intent service) throws RemoteException {
				Parcel data = obtain();
				Parcel reply = Parcel.obtain();
				try {
					writeTyped(data, service);
					call(TRANSACTION_startServiceByService, data, reply);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			/**
			 * insertNotification and queryNotification share this helper, so both must keep the
			 * same argument layout. Stub decodes both codes in one branch and picks the method by
			 * code. readParcelable is given this class's loader so it can find the record class
			 * named in the reply.
			 */
			private DroidNotificationRecord notificationRecord(int code, int pid, String tag, int id, String packageName) throws RemoteException {
				Parcel data = obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInt(pid);
					data.writeString(tag);
					data.writeInt(id);
					data.writeString(packageName);
					call(code, data, reply);
					return reply.readParcelable(DroidNotificationRecord.class.getClassLoader());
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public DroidNotificationRecord insertNotification(int pid, String tag, int id, String packageName) throws RemoteException {
				// Only the code differs from queryNotification.
				return notificationRecord(TRANSACTION_insertNotification, pid, tag, id, packageName);
			}

			@Override
			public DroidNotificationRecord queryNotification(int pid, String tag, int id, String packageName) throws RemoteException {
				return notificationRecord(TRANSACTION_queryNotification, pid, tag, id, packageName);
			}

			@Override
			public void cancelNotificatoin(int pid, String packageName) throws RemoteException {
				Parcel data = obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInt(pid);
					data.writeString(packageName);
					call(TRANSACTION_cancelNotificatoin, data, reply);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			/**
			 * The order here is pid, package, id, tag, which differs from insertNotification's
			 * pid, tag, id, package. The Stub case for this code reads in this order, so the two
			 * sides must change together.
			 */
			@Override
			public void updateNotification(int pid, String packageName, int id, String tag) throws RemoteException {
				Parcel data = obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInt(pid);
					data.writeString(packageName);
					data.writeInt(id);
					data.writeString(tag);
					call(TRANSACTION_updateNotification, data, reply);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public String getSystemSettingFromTable(int userId, int table, String name) throws RemoteException {
				Parcel data = obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInt(userId);
					data.writeInt(table);
					data.writeString(name);
					call(TRANSACTION_getSystemSettingFromTable, data, reply);
					// A null string from the service arrives as null.
					return reply.readString();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void setSystemSettingToTable(int userId, int table, String name, String value) throws RemoteException {
				Parcel data = obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInt(userId);
					data.writeInt(table);
					data.writeString(name);
					data.writeString(value);
					call(TRANSACTION_setSystemSettingToTable, data, reply);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void onReportEvent(String event, String tag, int count) throws RemoteException {
				Parcel data = obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeString(event);
					data.writeString(tag);
					data.writeInt(count);
					call(TRANSACTION_onReportEvent, data, reply);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public IBinder getUserManager() throws RemoteException {
				Parcel data = obtain();
				Parcel reply = Parcel.obtain();
				try {
					call(TRANSACTION_getUserManager, data, reply);
					// The binder arrives as the service wrote it. The caller chooses which
					// interface to wrap it in.
					return reply.readStrongBinder();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public boolean isUserRunning(int userId, boolean orStopping) throws RemoteException {
				Parcel data = obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInt(userId);
					// Booleans cross as 1 or 0 and are read back by testing for non-zero.
					data.writeInt(orStopping ? 1 : 0);
					call(TRANSACTION_isUserRunning, data, reply);
					return reply.readInt() != 0;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public int getVirtualUid(String packageName, int pid) throws RemoteException {
				Parcel data = obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeString(packageName);
					data.writeInt(pid);
					call(TRANSACTION_getVirtualUid, data, reply);
					return reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public boolean registerCallback(IApplicationCallback callback, IBinder binder) throws RemoteException {
				Parcel data = obtain();
				Parcel reply = Parcel.obtain();
				try {
					// The callback binder goes first, then the second binder; Stub reads them in
					// that order.
					data.writeStrongBinder(callback != null ? callback.asBinder() : null);
					data.writeStrongBinder(binder);
					call(TRANSACTION_registerCallback, data, reply);
					return reply.readInt() != 0;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public ProviderInfo acquireProvider(ProviderInfo targetInfo) throws RemoteException {
				Parcel data = obtain();
				Parcel reply = Parcel.obtain();
				try {
					writeTyped(data, targetInfo);
					call(TRANSACTION_acquireProvider, data, reply);
					return readTyped(reply, ProviderInfo.CREATOR);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public ServiceInfo resolveService(ServiceInfo info) throws RemoteException {
				Parcel data = obtain();
				Parcel reply = Parcel.obtain();
				try {
					writeTyped(data, info);
					call(TRANSACTION_resolveService, data, reply);
					return readTyped(reply, ServiceInfo.CREATOR);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public String getProcessNameForPid(int pid) throws RemoteException {
				Parcel data = obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInt(pid);
					call(TRANSACTION_getProcessNameForPid, data, reply);
					return reply.readString();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public ServiceInfo acquireService(ServiceInfo targetInfo) throws RemoteException {
				Parcel data = obtain();
				Parcel reply = Parcel.obtain();
				try {
					writeTyped(data, targetInfo);
					call(TRANSACTION_acquireService, data, reply);
					return readTyped(reply, ServiceInfo.CREATOR);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			/**
			 * Layout shared by onActivityCreated and onActivityDestroyed: fake info, target info,
			 * client binder. Stub decodes both codes in one branch.
			 */
			private void activityEvent(int code, ActivityInfo fakeInfo, ActivityInfo targetInfo, IBinder client) throws RemoteException {
				Parcel data = obtain();
				Parcel reply = Parcel.obtain();
				try {
					writeTyped(data, fakeInfo);
					writeTyped(data, targetInfo);
					data.writeStrongBinder(client);
					call(code, data, reply);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void onActivityCreated(ActivityInfo fakeInfo, ActivityInfo targetInfo, IBinder client) throws RemoteException {
				// Only the code tells Stub whether the activity was created or destroyed.
				activityEvent(TRANSACTION_onActivityCreated, fakeInfo, targetInfo, client);
			}

			@Override
			public void onActivityDestroyed(ActivityInfo fakeInfo, ActivityInfo targetInfo, IBinder client) throws RemoteException {
				activityEvent(TRANSACTION_onActivityDestroyed, fakeInfo, targetInfo, client);
			}

			@Override
			public void onNewIntent(ActivityInfo fakeInfo, ActivityInfo targetInfo, Intent intent) throws RemoteException {
				Parcel data = obtain();
				Parcel reply = Parcel.obtain();
				try {
					writeTyped(data, fakeInfo);
					writeTyped(data, targetInfo);
					writeTyped(data, intent);
					call(TRANSACTION_onNewIntent, data, reply);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			/**
			 * Used for two ServiceInfo events and one ProviderInfo event. Stub picks the creator
			 * from the code, so an object of any other type than the code implies is decoded
			 * wrongly.
			 */
			private void componentEvent(int code, Parcelable fakeInfo, Parcelable targetInfo) throws RemoteException {
				Parcel data = obtain();
				Parcel reply = Parcel.obtain();
				try {
					writeTyped(data, fakeInfo);
					writeTyped(data, targetInfo);
					call(code, data, reply);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void onServiceCreated(ServiceInfo fakeInfo, ServiceInfo targetInfo) throws RemoteException {
				componentEvent(TRANSACTION_onServiceCreated, fakeInfo, targetInfo);
			}

			@Override
			public void onServiceDestroyed(ServiceInfo fakeInfo, ServiceInfo targetInfo) throws RemoteException {
				componentEvent(TRANSACTION_onServiceDestroyed, fakeInfo, targetInfo);
			}

			@Override
			public void onProviderCreated(ProviderInfo fakeInfo, ProviderInfo targetInfo) throws RemoteException {
				componentEvent(TRANSACTION_onProviderCreated, fakeInfo, targetInfo);
			}

			@Override
			public List getProcessItems(int uid) throws RemoteException {
				Parcel data = obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInt(uid);
					call(TRANSACTION_getProcessItems, data, reply);
					// Reads the untyped list that Stub wrote with writeList. Elements whose class
					// the loader of this proxy cannot find cannot be unparceled.
					return reply.readArrayList(getClass().getClassLoader());
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public ActivityInfo selectActivity(ActivityInfo targetInfo, Intent intent, IBinder token, int callerId) throws RemoteException {
				Parcel data = obtain();
				Parcel reply = Parcel.obtain();
				try {
					writeTyped(data, targetInfo);
					writeTyped(data, intent);
					data.writeStrongBinder(token);
					data.writeInt(callerId);
					call(TRANSACTION_selectActivity, data, reply);
					return readTyped(reply, ActivityInfo.CREATOR);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public ActivityInfo resolveActivity(ActivityInfo targetInfo) throws RemoteException {
				Parcel data = obtain();
				Parcel reply = Parcel.obtain();
				try {
					writeTyped(data, targetInfo);
					call(TRANSACTION_resolveActivity, data, reply);
					return readTyped(reply, ActivityInfo.CREATOR);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public int getServiceMimeType(IDockerClient client, ServiceInfo service, String packageName) throws RemoteException {
				Parcel data = obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeStrongBinder(client != null ? client.asBinder() : null);
					writeTyped(data, service);
					data.writeString(packageName);
					call(TRANSACTION_getServiceMimeType, data, reply);
					return reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void bindService(IDockerClient client, ServiceInfo service, IBinder token, ComponentName name) throws RemoteException {
				Parcel data = obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeStrongBinder(client != null ? client.asBinder() : null);
					writeTyped(data, service);
					data.writeStrongBinder(token);
					// The component name follows the token as a nullable parcelable.
					writeTyped(data, name);
					call(TRANSACTION_bindService, data, reply);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void unbindService(IDockerClient client, ServiceInfo service, IBinder connection) throws RemoteException {
				Parcel data = obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeStrongBinder(client != null ? client.asBinder() : null);
					writeTyped(data, service);
					data.writeStrongBinder(connection);
					call(TRANSACTION_unbindService, data, reply);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public boolean stopService(Intent intent, ServiceInfo service, int pid) throws RemoteException {
				Parcel data = obtain();
				Parcel reply = Parcel.obtain();
				try {
					writeTyped(data, intent);
					writeTyped(data, service);
					data.writeInt(pid);
					call(TRANSACTION_stopService, data, reply);
					// A non-zero int from the Stub reads as true.
					return reply.readInt() != 0;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void registerReceiver(int pid, String packageName, IntentFilter filter, IBinder receiver, String userId, String kernelId) throws RemoteException {
				Parcel data = obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInt(pid);
					data.writeString(packageName);
					writeTyped(data, filter);
					data.writeStrongBinder(receiver);
					// userId and kernelId are strings here. Stub reads them back with readString
					// in this order, kernelId last.
					data.writeString(userId);
					data.writeString(kernelId);
					call(TRANSACTION_registerReceiver, data, reply);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void handleResult(String packageName, String action, IBinder receiver) throws RemoteException {
				Parcel data = obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeString(packageName);
					data.writeString(action);
					data.writeStrongBinder(receiver);
					call(TRANSACTION_handleResult, data, reply);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public int enqueueBroadcast(int pid, Intent intent, String resolvedType, List receivers, Bundle extras, String[] permissions) throws RemoteException {
				Parcel data = obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInt(pid);
					writeTyped(data, intent);
					data.writeString(resolvedType);
					// receivers goes as an untyped list, so each element must be a type that
					// Parcel.writeValue accepts. Stub reads the list back with readArrayList.
					data.writeList(receivers);
					writeTyped(data, extras);
					// A null array is written as a length of -1, and createStringArray on the Stub
					// side returns null for it.
					data.writeStringArray(permissions);
					call(TRANSACTION_enqueueBroadcast, data, reply);
					return reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void requestKillProcess(int pid) throws RemoteException {
				Parcel data = obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInt(pid);
					call(TRANSACTION_requestKillProcess, data, reply);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void onBinderStateChanged(IBinder binder, boolean alive) throws RemoteException {
				Parcel data = obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeStrongBinder(binder);
					data.writeInt(alive ? 1 : 0);
					call(TRANSACTION_onBinderStateChanged, data, reply);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public int startActivity(Intent intent, ActivityInfo targetInfo, IBinder binder, int requestCode, Bundle extras, IActivityCallback callback) throws RemoteException {
				Parcel data = obtain();
				Parcel reply = Parcel.obtain();
				try {
					writeTyped(data, intent);
					writeTyped(data, targetInfo);
					data.writeStrongBinder(binder);
					data.writeInt(requestCode);
					writeTyped(data, extras);
					// The callback binder comes last. A null callback becomes a null binder, and
					// Stub passes null on.
					data.writeStrongBinder(callback != null ? callback.asBinder() : null);
					call(TRANSACTION_startActivity, data, reply);
					return reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public boolean killPackages(Set packages) throws RemoteException {
				Parcel data = obtain();
				Parcel reply = Parcel.obtain();
				try {
					// A set has no parcel form of its own; it travels as a list and Stub rebuilds
					// the set.
					data.writeList(packages != null ? new ArrayList(packages) : null);
					call(TRANSACTION_killPackages, data, reply);
					return reply.readInt() != 0;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public int killProcesses(String packageName) throws RemoteException {
				Parcel data = obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeString(packageName);
					call(TRANSACTION_killProcesses, data, reply);
					return reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public int getProcessPid(int pid) throws RemoteException {
				Parcel data = obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInt(pid);
					call(TRANSACTION_getProcessPid, data, reply);
					return reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public boolean checkAllowed(int i, boolean checked) throws RemoteException {
				Parcel data = obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInt(i);
					data.writeInt(checked ? 1 : 0);
					call(TRANSACTION_checkAllowed, data, reply);
					return reply.readInt() != 0;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			/**
			 * Layout shared by getPackageNameForToken and getCallingPackage: one binder in, one
			 * string out.
			 */
			private String tokenQuery(int code, IBinder token) throws RemoteException {
				Parcel data = obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeStrongBinder(token);
					call(code, data, reply);
					return reply.readString();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public String getPackageNameForToken(IBinder token) throws RemoteException {
				return tokenQuery(TRANSACTION_getPackageNameForToken, token);
			}

			@Override
			public void registerIntentSender(IBinder key, Intent[] intents, String resolvedType) throws RemoteException {
				Parcel data = obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeStrongBinder(key);
					// Written with flags 0. A null array is written as -1, and Stub's
					// createTypedArray returns null for it.
					data.writeTypedArray(intents, 0);
					data.writeString(resolvedType);
					call(TRANSACTION_registerIntentSender, data, reply);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public int getVUidForIntentSender(IBinder target) throws RemoteException {
				Parcel data = obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeStrongBinder(target);
					call(TRANSACTION_getVUidForIntentSender, data, reply);
					return reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public int getProcessCount() throws RemoteException {
				Parcel data = obtain();
				Parcel reply = Parcel.obtain();
				try {
					call(TRANSACTION_getProcessCount, data, reply);
					return reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public ComponentName[] getComponentsForPackage(String packageName) throws RemoteException {
				Parcel data = obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeString(packageName);
					call(TRANSACTION_getComponentsForPackage, data, reply);
					// Reads the array that Stub wrote with writeTypedArray; null stays null.
					return reply.createTypedArray(ComponentName.CREATOR);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public MyRunningTask getRunningTask(MyRunningTask task) throws RemoteException {
				Parcel data = obtain();
				Parcel reply = Parcel.obtain();
				try {
					// writeParcelable records the class name, so both sides need MyRunningTask on
					// their class path. A null task is allowed and comes back as null.
					data.writeParcelable(task, 0);
					call(TRANSACTION_getRunningTask, data, reply);
					// The reply is read with MyRunningTask's own loader so that its class can be
					// found.
					return reply.readParcelable(MyRunningTask.class.getClassLoader());
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public String getCallingPackage(IBinder token) throws RemoteException {
				return tokenQuery(TRANSACTION_getCallingPackage, token);
			}

			@Override
			public ComponentName getCallingActivity(IBinder token) throws RemoteException {
				Parcel data = obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeStrongBinder(token);
					call(TRANSACTION_getCallingActivity, data, reply);
					return readTyped(reply, ComponentName.CREATOR);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public int dealPendingIntent(int type, int pid, IBinder token, Bundle bundle) throws RemoteException {
				Parcel data = obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInt(type);
					data.writeInt(pid);
					data.writeStrongBinder(token);
					// The bundle is the last argument; the Stub side reads it inline as the final
					// parameter.
					writeTyped(data, bundle);
					call(TRANSACTION_dealPendingIntent, data, reply);
					return reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void unregisterBinder(IBinder token) throws RemoteException {
				Parcel data = obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeStrongBinder(token);
					call(TRANSACTION_unregisterBinder, data, reply);
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public boolean queueForResult(IBinder token, int resultCode, Intent intent) throws RemoteException {
				Parcel data = obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeStrongBinder(token);
					data.writeInt(resultCode);
					writeTyped(data, intent);
					call(TRANSACTION_queueForResult, data, reply);
					return reply.readInt() != 0;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}

		public Stub() {
			// Registers this object under the descriptor so that asInterface in the same process
			// returns it directly instead of a proxy.
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns null for a null binder, the local object when the binder lives in this process,
		 * and otherwise a new Proxy on every call.
		 */
		public static IPluginManager asInterface(IBinder remote) {
			if (remote == null) {
				return null;
			}
			IInterface iInterface = remote.queryLocalInterface(DESCRIPTOR);
			if (iInterface instanceof IPluginManager) {
				return (IPluginManager) iInterface;
			}
			return new Proxy(remote);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			// Answers a descriptor query without enforcing the token.
			if (code == IBinder.INTERFACE_TRANSACTION) {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			// Example: code 0 or 57 goes to Binder.onTransact, which returns false for codes it
			// does not handle. Codes 1 to 56 go on to the token check.
			if (code < TRANSACTION_resolveActivityInfo || code > TRANSACTION_queueForResult) {
				return super.onTransact(code, data, reply, flags);
			}
			// Rejects callers whose token differs from this descriptor. Every case below reads its
			// arguments in exactly the order the matching Proxy method writes them, and writes
			// writeNoException before any result.
			data.enforceInterface(DESCRIPTOR);
			// readArrayList uses this loader in enqueueBroadcast and killPackages, so list
			// elements are found through the loader of the Stub subclass.
			ClassLoader loader = getClass().getClassLoader();
			switch (code) {
			case TRANSACTION_resolveActivityInfo: {
				int vuid = data.readInt();
				Intent intent = readTyped(data, Intent.CREATOR);
				// flags is read inline as the last argument, after vuid and the intent have been
				// read into locals, which matches the proxy's order of vuid, intent, flags.
				ActivityInfo result = resolveActivityInfo(vuid, intent, data.readInt());
				reply.writeNoException();
				// The result follows the no-exception header, which readException in Proxy.call
				// consumes first.
				writeTyped(reply, result);
				return true;
			}
			case TRANSACTION_resolveServiceInfo: {
				int vuid = data.readInt();
				Intent intent = readTyped(data, Intent.CREATOR);
				ServiceInfo result = resolveServiceInfo(vuid, intent, data.readInt());
				reply.writeNoException();
				writeTyped(reply, result);
				return true;
			}
			case TRANSACTION_queryIntentActivities: {
				Intent intent = readTyped(data, Intent.CREATOR);
				String resolvedType = data.readString();
				List<ResolveInfo> result = queryIntentActivities(intent, resolvedType, data.readInt());
				reply.writeNoException();
				// A null list is written as -1 and arrives as null on the proxy side.
				reply.writeTypedList(result);
				return true;
			}
			case TRANSACTION_queryIntentReceivers: {
				int userId = data.readInt();
				Intent intent = readTyped(data, Intent.CREATOR);
				String resolvedType = data.readString();
				List<ResolveInfo> result = queryIntentReceivers(userId, intent, resolvedType, data.readInt());
				reply.writeNoException();
				reply.writeTypedList(result);
				return true;
			}
			case TRANSACTION_getPackageInfo: {
				String packageName = data.readString();
				PackageInfo result = getPackageInfo(packageName, data.readInt());
				reply.writeNoException();
				writeTyped(reply, result);
				return true;
			}
			case TRANSACTION_reportMyProcessName: {
				String stubProcessName = data.readString();
				String packageName = data.readString();
				String processName = data.readString();
				// A client binder from another process gives an IDockerClient proxy here; a null
				// binder gives null.
				IDockerClient client = IDockerClient.Stub.asInterface(data.readStrongBinder());
				reportMyProcessName(stubProcessName, packageName, processName, client);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_startServiceByService: {
				startServiceByService(readTyped(data, Intent.CREATOR));
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_insertNotification:
			case TRANSACTION_queryNotification: {
				int pid = data.readInt();
				String tag = data.readString();
				int id = data.readInt();
				String packageName = data.readString();
				// Both codes share the same argument layout, so the code alone chooses the method.
				DroidNotificationRecord result = code == TRANSACTION_insertNotification
						? insertNotification(pid, tag, id, packageName)
						: queryNotification(pid, tag, id, packageName);
				reply.writeNoException();
				// Written with writeParcelable to match the proxy's readParcelable; a null record
				// is allowed.
				reply.writeParcelable(result, 0);
				return true;
			}
			case TRANSACTION_cancelNotificatoin: {
				int pid = data.readInt();
				cancelNotificatoin(pid, data.readString());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_updateNotification: {
				int pid = data.readInt();
				String packageName = data.readString();
				int id = data.readInt();
				// The tag is read last because updateNotification's proxy writes it after the id.
				updateNotification(pid, packageName, id, data.readString());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_getSystemSettingFromTable: {
				int userId = data.readInt();
				int table = data.readInt();
				String result = getSystemSettingFromTable(userId, table, data.readString());
				reply.writeNoException();
				reply.writeString(result);
				return true;
			}
			case TRANSACTION_setSystemSettingToTable: {
				int userId = data.readInt();
				int table = data.readInt();
				String name = data.readString();
				setSystemSettingToTable(userId, table, name, data.readString());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_onReportEvent: {
				String event = data.readString();
				String tag = data.readString();
				onReportEvent(event, tag, data.readInt());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_getUserManager: {
				IBinder result = getUserManager();
				reply.writeNoException();
				reply.writeStrongBinder(result);
				return true;
			}
			case TRANSACTION_isUserRunning: {
				int userId = data.readInt();
				// Any non-zero value gives true for orStopping.
				boolean result = isUserRunning(userId, data.readInt() != 0);
				reply.writeNoException();
				reply.writeInt(result ? 1 : 0);
				return true;
			}
			case TRANSACTION_getVirtualUid: {
				String packageName = data.readString();
				int result = getVirtualUid(packageName, data.readInt());
				reply.writeNoException();
				reply.writeInt(result);
				return true;
			}
			case TRANSACTION_registerCallback: {
				// The callback binder comes before the second binder, which is read inline. A null
				// callback binder gives a null callback.
				IApplicationCallback callback = IApplicationCallback.Stub.asInterface(data.readStrongBinder());
				boolean result = registerCallback(callback, data.readStrongBinder());
				reply.writeNoException();
				reply.writeInt(result ? 1 : 0);
				return true;
			}
			case TRANSACTION_acquireProvider: {
				ProviderInfo result = acquireProvider(readTyped(data, ProviderInfo.CREATOR));
				reply.writeNoException();
				writeTyped(reply, result);
				return true;
			}
			case TRANSACTION_resolveService: {
				ServiceInfo result = resolveService(readTyped(data, ServiceInfo.CREATOR));
				reply.writeNoException();
				writeTyped(reply, result);
				return true;
			}
			case TRANSACTION_getProcessNameForPid: {
				String result = getProcessNameForPid(data.readInt());
				reply.writeNoException();
				reply.writeString(result);
				return true;
			}
			case TRANSACTION_acquireService: {
				ServiceInfo result = acquireService(readTyped(data, ServiceInfo.CREATOR));
				reply.writeNoException();
				writeTyped(reply, result);
				return true;
			}
			case TRANSACTION_onActivityCreated:
			case TRANSACTION_onActivityDestroyed: {
				ActivityInfo fakeInfo = readTyped(data, ActivityInfo.CREATOR);
				ActivityInfo targetInfo = readTyped(data, ActivityInfo.CREATOR);
				// The client stays a raw binder; no interface is applied to it here.
				IBinder client = data.readStrongBinder();
				if (code == TRANSACTION_onActivityCreated) {
					onActivityCreated(fakeInfo, targetInfo, client);
				} else {
					onActivityDestroyed(fakeInfo, targetInfo, client);
				}
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_onNewIntent: {
				ActivityInfo fakeInfo = readTyped(data, ActivityInfo.CREATOR);
				ActivityInfo targetInfo = readTyped(data, ActivityInfo.CREATOR);
				onNewIntent(fakeInfo, targetInfo, readTyped(data, Intent.CREATOR));
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_onServiceCreated:
			case TRANSACTION_onServiceDestroyed: {
				ServiceInfo fakeInfo = readTyped(data, ServiceInfo.CREATOR);
				ServiceInfo targetInfo = readTyped(data, ServiceInfo.CREATOR);
				// Both service events read two ServiceInfo objects; only the method called
				// differs.
				if (code == TRANSACTION_onServiceCreated) {
					onServiceCreated(fakeInfo, targetInfo);
				} else {
					onServiceDestroyed(fakeInfo, targetInfo);
				}
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_onProviderCreated: {
				ProviderInfo fakeInfo = readTyped(data, ProviderInfo.CREATOR);
				// fakeInfo is read into a local before the target is read inline, which keeps the
				// proxy's order.
				onProviderCreated(fakeInfo, readTyped(data, ProviderInfo.CREATOR));
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_getProcessItems: {
				List result = getProcessItems(data.readInt());
				reply.writeNoException();
				// Written untyped, so each element must be a type that Parcel.writeValue accepts,
				// and the proxy reads the list back with its own class loader.
				reply.writeList(result);
				return true;
			}
			case TRANSACTION_selectActivity: {
				ActivityInfo targetInfo = readTyped(data, ActivityInfo.CREATOR);
				Intent intent = readTyped(data, Intent.CREATOR);
				IBinder token = data.readStrongBinder();
				ActivityInfo result = selectActivity(targetInfo, intent, token, data.readInt());
				reply.writeNoException();
				writeTyped(reply, result);
				return true;
			}
			case TRANSACTION_resolveActivity: {
				ActivityInfo result = resolveActivity(readTyped(data, ActivityInfo.CREATOR));
				reply.writeNoException();
				writeTyped(reply, result);
				return true;
			}
			case TRANSACTION_getServiceMimeType: {
				IDockerClient client = IDockerClient.Stub.asInterface(data.readStrongBinder());
				ServiceInfo service = readTyped(data, ServiceInfo.CREATOR);
				int result = getServiceMimeType(client, service, data.readString());
				reply.writeNoException();
				reply.writeInt(result);
				return true;
			}
			case TRANSACTION_bindService: {
				IDockerClient client = IDockerClient.Stub.asInterface(data.readStrongBinder());
				ServiceInfo service = readTyped(data, ServiceInfo.CREATOR);
				IBinder token = data.readStrongBinder();
				// The component name is read last, after the token.
				bindService(client, service, token, readTyped(data, ComponentName.CREATOR));
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_unbindService: {
				IDockerClient client = IDockerClient.Stub.asInterface(data.readStrongBinder());
				ServiceInfo service = readTyped(data, ServiceInfo.CREATOR);
				unbindService(client, service, data.readStrongBinder());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_stopService: {
				Intent intent = readTyped(data, Intent.CREATOR);
				ServiceInfo service = readTyped(data, ServiceInfo.CREATOR);
				boolean result = stopService(intent, service, data.readInt());
				reply.writeNoException();
				reply.writeInt(result ? 1 : 0);
				return true;
			}
			case TRANSACTION_registerReceiver: {
				int pid = data.readInt();
				String packageName = data.readString();
				IntentFilter filter = readTyped(data, IntentFilter.CREATOR);
				IBinder receiver = data.readStrongBinder();
				String userId = data.readString();
				registerReceiver(pid, packageName, filter, receiver, userId, data.readString());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_handleResult: {
				String packageName = data.readString();
				String action = data.readString();
				handleResult(packageName, action, data.readStrongBinder());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_enqueueBroadcast: {
				int pid = data.readInt();
				Intent intent = readTyped(data, Intent.CREATOR);
				String resolvedType = data.readString();
				// receivers must be read before extras and the permission array, which follow it
				// in the proxy's layout.
				List receivers = data.readArrayList(loader);
				Bundle extras = readTyped(data, Bundle.CREATOR);
				// The permission array is read last; a length of -1 gives null.
				int result = enqueueBroadcast(pid, intent, resolvedType, receivers, extras, data.createStringArray());
				reply.writeNoException();
				reply.writeInt(result);
				return true;
			}
			case TRANSACTION_requestKillProcess: {
				requestKillProcess(data.readInt());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_onBinderStateChanged: {
				IBinder binder = data.readStrongBinder();
				onBinderStateChanged(binder, data.readInt() != 0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_startActivity: {
				Intent intent = readTyped(data, Intent.CREATOR);
				ActivityInfo targetInfo = readTyped(data, ActivityInfo.CREATOR);
				IBinder binder = data.readStrongBinder();
				int requestCode = data.readInt();
				Bundle extras = readTyped(data, Bundle.CREATOR);
				// A null callback binder gives a null callback; a remote one gives an
				// IActivityCallback proxy.
				IActivityCallback callback = IActivityCallback.Stub.asInterface(data.readStrongBinder());
				int result = startActivity(intent, targetInfo, binder, requestCode, extras, callback);
				reply.writeNoException();
				reply.writeInt(result);
				return true;
			}
			case TRANSACTION_killPackages: {
				List packages = data.readArrayList(loader);
				// The list is turned back into a set, so any duplicate entries collapse. Example:
				// a list a, a, b becomes a set of two.
				boolean result = killPackages(packages != null ? new HashSet(packages) : null);
				reply.writeNoException();
				reply.writeInt(result ? 1 : 0);
				return true;
			}
			case TRANSACTION_killProcesses: {
				int result = killProcesses(data.readString());
				reply.writeNoException();
				reply.writeInt(result);
				return true;
			}
			case TRANSACTION_getProcessPid: {
				int result = getProcessPid(data.readInt());
				reply.writeNoException();
				reply.writeInt(result);
				return true;
			}
			case TRANSACTION_checkAllowed: {
				int i = data.readInt();
				boolean result = checkAllowed(i, data.readInt() != 0);
				reply.writeNoException();
				reply.writeInt(result ? 1 : 0);
				return true;
			}
			case TRANSACTION_getPackageNameForToken: {
				String result = getPackageNameForToken(data.readStrongBinder());
				reply.writeNoException();
				reply.writeString(result);
				return true;
			}
			case TRANSACTION_registerIntentSender: {
				IBinder key = data.readStrongBinder();
				// A null intent array arrives as null.
				Intent[] intents = data.createTypedArray(Intent.CREATOR);
				registerIntentSender(key, intents, data.readString());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_getVUidForIntentSender: {
				int result = getVUidForIntentSender(data.readStrongBinder());
				reply.writeNoException();
				reply.writeInt(result);
				return true;
			}
			case TRANSACTION_getProcessCount: {
				int result = getProcessCount();
				reply.writeNoException();
				reply.writeInt(result);
				return true;
			}
			case TRANSACTION_getComponentsForPackage: {
				ComponentName[] result = getComponentsForPackage(data.readString());
				reply.writeNoException();
				// Written with flags 0; the proxy's createTypedArray reads it back, null included.
				reply.writeTypedArray(result, 0);
				return true;
			}
			case TRANSACTION_getRunningTask: {
				// The task is read with its own class's loader, matching the proxy's
				// writeParcelable.
				MyRunningTask task = data.readParcelable(MyRunningTask.class.getClassLoader());
				MyRunningTask result = getRunningTask(task);
				reply.writeNoException();
				reply.writeParcelable(result, 0);
				return true;
			}
			case TRANSACTION_getCallingPackage: {
				String result = getCallingPackage(data.readStrongBinder());
				reply.writeNoException();
				reply.writeString(result);
				return true;
			}
			case TRANSACTION_getCallingActivity: {
				ComponentName result = getCallingActivity(data.readStrongBinder());
				reply.writeNoException();
				writeTyped(reply, result);
				return true;
			}
			case TRANSACTION_dealPendingIntent: {
				int type = data.readInt();
				int pid = data.readInt();
				IBinder token = data.readStrongBinder();
				int result = dealPendingIntent(type, pid, token, readTyped(data, Bundle.CREATOR));
				reply.writeNoException();
				reply.writeInt(result);
				return true;
			}
			case TRANSACTION_unregisterBinder: {
				unregisterBinder(data.readStrongBinder());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_queueForResult: {
				IBinder token = data.readStrongBinder();
				int resultCode = data.readInt();
				// The intent is the last value in the proxy's layout and is read inline.
				boolean result = queueForResult(token, resultCode, readTyped(data, Intent.CREATOR));
				reply.writeNoException();
				reply.writeInt(result ? 1 : 0);
				return true;
			}
			default:
				return super.onTransact(code, data, reply, flags);
			}
		}
	}

	// Package queries, answered from the device's package manager.

	public abstract ActivityInfo resolveActivityInfo(int vuid, Intent intent, int flags) throws RemoteException;

	/**
	 * Same argument layout as resolveActivityInfo; the result crosses as a nullable parcelable.
	 */
	public abstract ServiceInfo resolveServiceInfo(int vuid, Intent intent, int flags) throws RemoteException;

	/**
	 * The result crosses with writeTypedList, so a null list reaches the caller as null.
	 */
	public abstract List<ResolveInfo> queryIntentActivities(Intent intent, String resolvedType, int flags) throws RemoteException;

	public abstract List<ResolveInfo> queryIntentReceivers(int userId, Intent intent, String resolvedType, int flags) throws RemoteException;

	/**
	 * The result crosses as a nullable parcelable, so a null PackageInfo reaches the caller as
	 * null.
	 */
	public abstract PackageInfo getPackageInfo(String packageName, int flags) throws RemoteException;

	// Plugin processes, notifications, settings tables, reports and users.

	/**
	 * A plugin process reports its stub process name, its target package and process, and its
	 * client binder.
	 */
	public abstract void reportMyProcessName(String stubProcessName, String packageName, String processName, IDockerClient client) throws RemoteException;

	/**
	 * The intent crosses as a nullable parcelable and nothing comes back but the exception header.
	 */
	public abstract void startServiceByService(Intent service) throws RemoteException;

	/**
	 * A pid of -1 stands for the calling process.
	 */
	public abstract DroidNotificationRecord insertNotification(int pid, String tag, int id, String packageName) throws RemoteException;

	/**
	 * Shares insertNotification's argument layout, its proxy helper and its Stub branch.
	 */
	public abstract DroidNotificationRecord queryNotification(int pid, String tag, int id, String packageName) throws RemoteException;

	public abstract void cancelNotificatoin(int pid, String packageName) throws RemoteException;

	/**
	 * The arguments cross in this declared order, which differs from insertNotification's.
	 */
	public abstract void updateNotification(int pid, String packageName, int id, String tag) throws RemoteException;

	/**
	 * table: 0 system, 1 secure, 2 global.
	 */
	public abstract String getSystemSettingFromTable(int userId, int table, String name) throws RemoteException;

	/**
	 * table takes the same values as in getSystemSettingFromTable.
	 */
	public abstract void setSystemSettingToTable(int userId, int table, String name, String value) throws RemoteException;

	public abstract void onReportEvent(String event, String tag, int count) throws RemoteException;

	/**
	 * Takes no arguments; the reply carries only the binder.
	 */
	public abstract IBinder getUserManager() throws RemoteException;

	public abstract boolean isUserRunning(int userId, boolean orStopping) throws RemoteException;

	/**
	 * The result crosses as a plain int.
	 */
	public abstract int getVirtualUid(String packageName, int pid) throws RemoteException;

	// Router calls of the plugin processes (router/BaseRouter); the caller's pid and uid are
	// those of the binder call.

	public abstract boolean registerCallback(IApplicationCallback callback, IBinder binder) throws RemoteException;

	/**
	 * The argument and the result both cross as nullable parcelables.
	 */
	public abstract ProviderInfo acquireProvider(ProviderInfo targetInfo) throws RemoteException;

	public abstract ServiceInfo resolveService(ServiceInfo info) throws RemoteException;

	public abstract String getProcessNameForPid(int pid) throws RemoteException;

	/**
	 * The argument and the result both cross as nullable parcelables.
	 */
	public abstract ServiceInfo acquireService(ServiceInfo targetInfo) throws RemoteException;

	/**
	 * client crosses as a raw binder and reaches the implementation unchanged.
	 */
	public abstract void onActivityCreated(ActivityInfo fakeInfo, ActivityInfo targetInfo, IBinder client) throws RemoteException;

	public abstract void onActivityDestroyed(ActivityInfo fakeInfo, ActivityInfo targetInfo, IBinder client) throws RemoteException;

	public abstract void onNewIntent(ActivityInfo fakeInfo, ActivityInfo targetInfo, Intent intent) throws RemoteException;

	/**
	 * Sent through the proxy's componentEvent helper, which onServiceDestroyed and
	 * onProviderCreated also use.
	 */
	public abstract void onServiceCreated(ServiceInfo fakeInfo, ServiceInfo targetInfo) throws RemoteException;

	public abstract void onServiceDestroyed(ServiceInfo fakeInfo, ServiceInfo targetInfo) throws RemoteException;

	public abstract void onProviderCreated(ProviderInfo fakeInfo, ProviderInfo targetInfo) throws RemoteException;

	/**
	 * The raw list is written with writeList and read on the proxy side with the proxy class's
	 * loader.
	 */
	public abstract List getProcessItems(int uid) throws RemoteException;

	/**
	 * callerId is the last value written; targetInfo and intent may each be null.
	 */
	public abstract ActivityInfo selectActivity(ActivityInfo targetInfo, Intent intent, IBinder token, int callerId) throws RemoteException;

	public abstract ActivityInfo resolveActivity(ActivityInfo targetInfo) throws RemoteException;

	public abstract int getServiceMimeType(IDockerClient client, ServiceInfo service, String packageName) throws RemoteException;

	/**
	 * client may be null, in which case Stub passes null on.
	 */
	public abstract void bindService(IDockerClient client, ServiceInfo service, IBinder token, ComponentName name) throws RemoteException;

	public abstract void unbindService(IDockerClient client, ServiceInfo service, IBinder connection) throws RemoteException;

	public abstract boolean stopService(Intent intent, ServiceInfo service, int pid) throws RemoteException;

	public abstract void registerReceiver(int pid, String packageName, IntentFilter filter, IBinder receiver, String userId, String kernelId) throws RemoteException;

	public abstract void handleResult(String packageName, String action, IBinder receiver) throws RemoteException;

	/**
	 * receivers crosses as an untyped list and permissions as a string array.
	 */
	public abstract int enqueueBroadcast(int pid, Intent intent, String resolvedType, List receivers, Bundle extras, String[] permissions) throws RemoteException;

	public abstract void requestKillProcess(int pid) throws RemoteException;

	public abstract void onBinderStateChanged(IBinder binder, boolean alive) throws RemoteException;

	/**
	 * The int result is written after the no-exception header.
	 */
	public abstract int startActivity(Intent intent, ActivityInfo targetInfo, IBinder binder, int requestCode, Bundle extras, IActivityCallback callback) throws RemoteException;

	/**
	 * The set crosses as a list and is rebuilt as a HashSet on the Stub side.
	 */
	public abstract boolean killPackages(Set packages) throws RemoteException;

	public abstract int killProcesses(String packageName) throws RemoteException;

	public abstract int getProcessPid(int pid) throws RemoteException;

	public abstract boolean checkAllowed(int i, boolean checked) throws RemoteException;

	public abstract String getPackageNameForToken(IBinder token) throws RemoteException;

	/**
	 * intents crosses as a typed array; null arrives as null.
	 */
	public abstract void registerIntentSender(IBinder key, Intent[] intents, String resolvedType) throws RemoteException;

	public abstract int getVUidForIntentSender(IBinder target) throws RemoteException;

	public abstract int getProcessCount() throws RemoteException;

	public abstract ComponentName[] getComponentsForPackage(String packageName) throws RemoteException;

	/**
	 * MyRunningTask crosses with writeParcelable, so its class name travels with it.
	 */
	public abstract MyRunningTask getRunningTask(MyRunningTask task) throws RemoteException;

	public abstract String getCallingPackage(IBinder token) throws RemoteException;

	public abstract ComponentName getCallingActivity(IBinder token) throws RemoteException;

	/**
	 * Here data is the bundle the proxy writes last with writeTyped, not a Parcel.
	 */
	public abstract int dealPendingIntent(int type, int pid, IBinder token, Bundle data) throws RemoteException;

	public abstract void unregisterBinder(IBinder token) throws RemoteException;

	/**
	 * The boolean result crosses as 1 or 0.
	 */
	public abstract boolean queueForResult(IBinder token, int resultCode, Intent intent) throws RemoteException;
}
