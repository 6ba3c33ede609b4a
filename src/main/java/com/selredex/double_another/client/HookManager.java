/*
 * Keeps one per-process instance that reaches into this process's ActivityThread through
 * reflection wrappers so that plugin code can run inside it. init must run before getInstance
 * returns anything but null. The constructor captures the ActivityThread and rewrites the process
 * name in its bound application data. createService loads a plugin Service class through the
 * plugin Application's class loader, gives it a patched package context, attaches it to the
 * captured thread and calls onCreate. fixProviders walks the thread's provider map, swaps foreign
 * provider binders for the ones ServiceHooks returns, and clears the Settings caches when the
 * settings provider is swapped. The notification and settings methods forward to PluginManager.
 */
package com.selredex.double_another.client;

import ref.android.app.ServiceRef;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ComponentInfo;
import android.content.pm.ProviderInfo;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.IInterface;

import com.selredex.component.ComponentRecord;
import com.selredex.double_another.core.PluginProcessManager;
import com.selredex.double_another.hook.proxy2.ServiceHooks;
import com.selredex.double_another.plugin.PluginManager;
import com.selredex.double_another.service.DroidNotificationRecord;
import com.selredex.double_another.service.IRemoteService;
import com.selredex.process.PluginEnvironment;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class HookManager {
	/**
	 * Set once by init and never reset. Callers of getInstance, NotificationHelper among them, get
	 * null until init has run.
	 */
	private static HookManager sInstance;

	private Context mContext;
	/**
	 * The framework ActivityThread of this process, held as Object because it is only reached
	 * through reflection wrappers; getApplication, createService and fixProviders all read it.
	 */
	private Object mActivityThread;
	private IRemoteService mServiceCallback;

	/**
	 * Only the first call builds the instance; later calls are ignored, even when they pass other
	 * arguments.
	 */
	public static void init(Context context, IRemoteService serviceCallback) {
		if (sInstance == null) {
			sInstance = new HookManager(context, serviceCallback);
		}
	}

	public static HookManager getInstance() {
		return sInstance;
	}

	private HookManager(Context context, IRemoteService serviceCallback) {
		this.mContext = context;

		// Uses the ActivityThread that DockerProcess already holds, and falls back to the
		// reflective currentActivityThread only when that is null.
		mActivityThread = DockerProcess.getActivityThread() != null ? DockerProcess
				.getActivityThread() : ref.android.app.ActivityThreadRef.currentActivityThread
				.invoke();

		// Overwrites processName in the ActivityThread's bound application data with
		// DockerProcess's package name, so code that reads it from there sees that name.
		ref.android.app.ActivityThreadRef.AppBindDataRef.processName.set(
				ref.android.app.ActivityThreadRef.mBoundApplication.get(mActivityThread),
				DockerProcess.getPackageName());
		mServiceCallback = serviceCallback;
	}

	/**
	 * Reads the ActivityThread's mInitialApplication field, so the result may be null if the
	 * thread has none.
	 */
	public final Application getApplication() {
		return ref.android.app.ActivityThreadRef.mInitialApplication
				.get(mActivityThread);
	}

	/**
	 * Returns the created service, or null when no plugin Application is found for the package or
	 * any step throws. On success serviceRecord.service refers to the new instance; on failure it
	 * is reset to null, so the record never keeps a half-attached service. The order matters: the
	 * package names are fixed and the outer context set before attach, and onCreate runs last,
	 * once the service has its base context.
	 */
	public final Service createService(ComponentRecord record, ServiceHost.ServiceRecord serviceRecord) {
		ComponentName component = null;
		Application pluginApplication;
		Service service = null;

		component = record.component;

		// Looks up the plugin Application by info.packageName alone. A null result skips the whole
		// creation, and the method returns null.
		pluginApplication = getPluginApplication(record.info, null);

		if (pluginApplication != null) {
			try {
				// newInstance needs a public no-argument constructor; its reflective exceptions,
				// like a missing class, land in the catch below.
				service = (Service) pluginApplication
						.getClassLoader()
						.loadClass(
								record.component
										.getClassName()).newInstance();
				// The record receives the instance before attach, and the same record is then
				// passed to attach as its token.
				if(serviceRecord != null){
					serviceRecord.service = service;
				}
				// CONTEXT_INCLUDE_CODE loads the plugin package's code into the context, and
				// CONTEXT_IGNORE_SECURITY lets the context be created despite the platform's
				// security restrictions.
				Context pluginContext = mContext
						.createPackageContext(component
								.getPackageName(), Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
				// Unwraps the ContextImpl behind the package context so that its fields can be
				// patched directly.
				Context contextBase = ref.android.app.ContextImplRef.getImpl.invoke(pluginContext);
				// Both fix-ups run before attach, so the base context the service receives already
				// carries the adjusted package names.
				PluginEnvironment.fixPackageName(
						contextBase, component.getPackageName());
				PluginEnvironment
						.fixOpPackageName(PluginManager
								.getInstance().getHostContext()
								.getPackageName());
				// With the service as outer context, code that asks the ContextImpl for its outer
				// context gets the service itself.
				ref.android.app.ContextImplRef.setOuterContext.invoke(
						contextBase, service);
				// Arguments follow Service.attach's parameters in order: base context, thread,
				// class name, token, application and the activity manager proxy from
				// ActivityManagerNative.getDefault.
				ServiceRef.attach.invoke(
						service,
						contextBase,
						mActivityThread,
						component.getClassName(), serviceRecord,
						pluginApplication, ref.android.app.ActivityManagerNativeRef.getDefault.invoke());
				service.onCreate();
			} catch (Exception ex) {
				if(serviceRecord != null){
					serviceRecord.service = null;
				}
				service = null;
				// The failure is only printed; callers learn of it solely through the null return.
				ex.printStackTrace();
			}
		}

		return service;
	}

	/**
	 * Resolves the Application through PluginProcessManager by package name only.
	 */
	private Application getPluginApplication(ComponentInfo info,
			ConditionVariable conditionVariable) {
		return PluginProcessManager.getPluginContext(info.packageName);
	}

	/**
	 * This method and the next two forward to PluginManager, each with -1 as the first argument,
	 * and return its result unchanged.
	 */
	public DroidNotificationRecord insertNotification(String tag, int id,
			String packageName) {
		return PluginManager.getInstance().insertNotification(-1, tag, id, packageName);
	}

	public DroidNotificationRecord queryNotification(String tag, int id,
			String packageName) {
		return PluginManager.getInstance().queryNotification(-1, tag, id, packageName);

	}

	public void cancelNotification(String packageName) {
		PluginManager.getInstance().cancelNotificatoin(-1, packageName);
	}

	/**
	 * Unlike the notification calls, the settings calls pass DockerProcess.getUserId() as the
	 * first argument; tableIndex is handed on as given.
	 */
	public final String getSystemSetting(int tableIndex, String name) {
		return PluginManager.getInstance().getSystemSettingFromTable(
				DockerProcess.getUserId(), tableIndex, name);
	}

	public final void setSystemSetting(int tableIndex, String name, String value) {
		PluginManager.getInstance().setSystemSettingToTable(
				DockerProcess.getUserId(), tableIndex, name, value);
	}

	/**
	 * Only entries present in mProviderMap at call time are replaced, so this has to run after
	 * those providers are loaded. The map is locked for the whole walk so the framework cannot
	 * change it meanwhile. The hooked set is local, so each call starts fresh. If the walk meets a
	 * provider that this call has already replaced, the hooked object is in the set and is
	 * skipped, so it is never wrapped twice.
	 */
	public final void fixProviders(Context context) {
		Map providerMap = ref.android.app.ActivityThreadRef.mProviderMap
				.get(this.mActivityThread);
		// A null map leaves every provider untouched.
		if (providerMap != null) {
			synchronized (providerMap) {
				// Below Jelly Bean the record is the older layout with mName and mProvider. From
				// Jelly Bean on, the record holds a ContentProviderHolder whose ProviderInfo
				// supplies the authority and the package.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					Set hooked = new HashSet();
					Iterator records = providerMap.values().iterator();
					while (records.hasNext()) {
						Object providerClientRecord = records.next();
						String name = ref.android.app.ActivityThreadRef.OldProviderRecordRef.mName
								.get(providerClientRecord);
						Object provider = ref.android.app.ActivityThreadRef.OldProviderRecordRef.mProvider
								.get(providerClientRecord);
						// Names that start with the given context's package name are skipped, so
						// that package's own providers keep their original binder.
						if (name.startsWith(context.getPackageName()))
							continue;
						if (!(provider == null || hooked.contains(provider))) {
							provider = ServiceHooks.getHookedService(context,
									name, ((IInterface) provider));
							// Only the record is rewritten here, because this layout has no holder
							// to keep in step.
							ref.android.app.ActivityThreadRef.OldProviderRecordRef.mProvider
									.set(providerClientRecord, provider);
							hooked.add(provider);
							// The Settings caches still point at the old provider after the swap,
							// so they are cleared to make them pick up the hooked one.
							if ("settings".equals(name)) {
								clearSettingsCache();
							}
						}
					}
				} else {
					/**从ProviderMap中找到所有除了自己以外的Provider,将IContentProvider的实现使用proxy替换**/
					Set<Object> hooked = new HashSet<Object>();
					Iterator records = providerMap.values().iterator();
					while (records.hasNext()) {
						final Object providerClientRecord = records.next();
						Object provider = ref.android.app.ActivityThreadRef.ProviderRecordRef.mProvider
								.get(providerClientRecord);
						Object holder = ref.android.app.ActivityThreadRef.ProviderRecordRef.mHolder
								.get(providerClientRecord);
						ProviderInfo providerInfo = ref.android.app.IActivityManagerRef.ContentProviderHolderRef.info
								.get(holder);
						// Skips records with no provider, records with no ProviderInfo, and
						// authorities prefixed by the context's package name.
						if (provider == null || providerInfo == null || providerInfo.authority.startsWith(context.getPackageName()))
							continue;
						String packageName = providerInfo.packageName;
						// Providers whose package equals DockerProcess's process name are also
						// left alone.
						if (packageName.equals(DockerProcess.getProcessName())) {
							continue;
						}
						if (hooked.contains(provider)) {
							continue;
						}

						// providers of packages running as plugins are left as they are
						if(PackageFilter.getInstance().isPluginPackage(packageName))
							continue;

						String name = providerInfo.authority;

						provider = ServiceHooks.getHookedService(context, name, (IInterface) provider);
						// Both the record and its holder are updated, so either path to the
						// provider yields the hooked one.
						ref.android.app.ActivityThreadRef.ProviderRecordRef.mProvider.set(providerClientRecord, provider);
						ref.android.app.IActivityManagerRef.ContentProviderHolderRef.provider
								.set(holder, provider);
						hooked.add(provider);
						if ("settings".equals(providerInfo.authority)) {
							clearSettingsCache();
						}
					}
				}
			}
		}

	}

	// drops the cached settings providers so that the hooked one is used
	private static void clearSettingsCache() {
		// Each of the three Settings tables is handled on its own: a missing class
		// (Settings.Global does not exist before Jelly Bean MR1) or a null cache is skipped
		// without affecting the others. Nulling mContentProvider makes that cache fetch its
		// provider again on next use.
		if (ref.android.provider.SettingsRef.SystemRef.Class != null) {
			Object systemCache = ref.android.provider.SettingsRef.SystemRef.sNameValueCache
					.get();
			if (systemCache != null) {
				ref.android.provider.SettingsRef.NameValueCacheRef.mContentProvider
						.set(systemCache, null);
			}
		}

		if (ref.android.provider.SettingsRef.SecureRef.Class != null) {
			Object secureCache = ref.android.provider.SettingsRef.SecureRef.sNameValueCache
					.get();
			if (secureCache != null) {
				ref.android.provider.SettingsRef.NameValueCacheRef.mContentProvider
						.set(secureCache, null);
			}
		}

		if (ref.android.provider.SettingsRef.GlobalRef.Class != null) {
			Object globalCache = ref.android.provider.SettingsRef.GlobalRef.sNameValueCache
					.get();
			if (globalCache != null) {
				ref.android.provider.SettingsRef.NameValueCacheRef.mContentProvider
						.set(globalCache, null);
			}
		}
	}

}
