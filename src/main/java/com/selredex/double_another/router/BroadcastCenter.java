/*
 * Routes broadcasts to plugin receivers on a single background "broadcast" thread.
 * enqueueBroadcast wraps an intent in a record and posts it to the handler. handleBroadcast then
 * queries static receivers from the package settings and sends each one an explicit intent aimed
 * at a stub receiver chosen by the router. It also calls performReceive by reflection on the
 * binder of each matching dynamically registered receiver. Dynamic registrations live in a list
 * guarded by its own lock; they are added by addRegisterReceiver and removed by pid or by name and
 * binder. When a new registration's filter matches one of the listed system actions, the current
 * sticky intent is fetched and delivered to that receiver one second later on the same thread.
 */
package com.selredex.double_another.router;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.selredex.double_another.client.PendingResultInfo;
import com.selredex.double_another.plugin.PackageSetting;
import com.selredex.helper.Log;
import com.selredex.helper.PackageHelper;
import com.selredex.process.PackageSets;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 管理静态和动态广播,并通过 context.sendBroadcast 发送出去
 * <p>
 * 同时管理系统广播的注册接收
 */
public class BroadcastCenter {
    /**
     * Actions checked against every newly registered dynamic filter; only the action is compared,
     * because these intents carry no type or data.
     */
    public Intent[] systemIntents = {
            new Intent("android.net.wifi.STATE_CHANGE"),
            new Intent("android.net.wifi.WIFI_STATE_CHANGED"),
            new Intent("android.net.conn.CONNECTIVITY_CHANGE"),
            new Intent("android.intent.action.BATTERY_CHANGED"),
            new Intent("android.intent.action.BATTERY_LOW"),
            new Intent("android.intent.action.BATTERY_OKAY"),
            new Intent("android.intent.action.ANY_DATA_STATE")
    };
    private Context context;
    private BaseRouter stubResolver;
    /**
     * Started in the constructor; every message is handled on its looper, so broadcasts are
     * dispatched one at a time in the order they were posted.
     */
    private HandlerThread handlerThread;
    private Handler handler = null;
    private boolean started = false;
    private PackageSetting packageManager;
    /**
     * Holds only dynamic registrations; every read or change synchronizes on the list itself,
     * because callers may run on other threads than the broadcast thread.
     */
    private final List receivers;//动态注册的广播接收者

    /**
     * The handler thread is created and started here, so enqueueBroadcast and addRegisterReceiver
     * can post messages as soon as the object exists.
     */
    public BroadcastCenter(Context context, PackageSetting packageManager, BaseRouter stubResolver) {
        this.context = context;
        this.packageManager = packageManager;
        this.stubResolver = stubResolver;
        receivers = new LinkedList();
        handlerThread = new HandlerThread("broadcast");
        handlerThread.start();
        handler = new CenterHandler(handlerThread.getLooper());
    }

    final void onIdle(boolean isSuccess) {
    }

    //把注册时取到的系统粘性广播投递给对应的动态接收者
    final void handleSystemBroadcast(Message msg) {
        // msg.obj is the PendingDispatch posted by addRegisterReceiver with what 3; its record has
        // userId -1 and no result info, so the receiver gets zero and null result arguments.
        PendingDispatch pendingDispatch = (PendingDispatch) msg.obj;
        ReceiverRecord record = pendingDispatch.receiver;
        BroadcastRecord broadcast = pendingDispatch.data;
        deliverToReceiver(record, broadcast);
    }

    /**
     * Runs on the broadcast thread: all static receivers are sent their stub intents first, then
     * the dynamic receivers are called directly.
     */
    private void handleBroadcast(Message msg) {
        BroadcastRecord targetRecord = (BroadcastRecord) msg.obj;
        String sourceProcess = targetRecord.sourceProcess;
        int userId = targetRecord.userId;
        Intent intent = targetRecord.intent;
        String callerPackage = targetRecord.callerPackage;
        List<ResolveInfo> resolves = targetRecord.resolveInfos;
        String[] permiss = targetRecord.permissions;
        if (intent == null) {
            return;
        }
        try {
            boolean bootCompleted = false;
            // Keys 0 and 1 of this array are the ranking slots, so an index from indexOfValue
            // equals the slot number.
            SparseArray<String> topsPriority = new SparseArray<String>();
            // Tracks the two ranked packages for an initiative boot broadcast: slot i holds a
            // package name in topsPriority and its priority in proiorityArray[i], the higher
            // priority in slot 0. A package whose priority is 0 is never ranked.
            int[] proiorityArray = new int[2];

            int topsCount = 0;
            // The receiver list stored by enqueueBroadcast is replaced here by a fresh query for
            // the record's user, caller and intent.
            resolves = packageManager.queryIntentReceivers(userId, intent, callerPackage, PackageManager.MATCH_ALL);
            //主动发起的开机广播只发给优先级最高的两个应用
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                    && intent.getBooleanExtra("initiative_start", false)) {
                bootCompleted = true;
                if (resolves != null) {
                    for (ResolveInfo info : resolves) {
                        // Store and Google packages are left out of the ranking, so in initiative
                        // boot mode they receive nothing.
                        if (PackageSets.storePackages.contains(info.activityInfo.packageName)
                                || PackageSets.googlePackages.contains(info.activityInfo.packageName)) {
                            continue;
                        }
                        int priority = PackageHelper.getPriority(context, info.activityInfo.packageName);
                        // A package with several boot receivers is ranked once: a later receiver of
                        // the package in slot 0 takes no slot.
                        if (priority != 0 && !info.activityInfo.packageName.equals(topsPriority.get(0))) {
                            // The first two ranked packages fill the slots in order, then swap if
                            // needed; e.g. A priority 3 then B priority 5 gives slot 0 = B(5) and
                            // slot 1 = A(3).
                            if (topsCount < 2) {
                                topsPriority.put(topsCount, info.activityInfo.packageName);
                                proiorityArray[topsCount] = priority;
                                topsCount++;
                                if (topsCount == 2 && proiorityArray[1] > proiorityArray[0]) {
                                    proiorityArray[1] = proiorityArray[0];
                                    proiorityArray[0] = priority;
                                    topsPriority.put(1, topsPriority.get(0));
                                    topsPriority.put(0, info.activityInfo.packageName);
                                }
                            } else {
                                // With both slots full, the package takes the first slot whose
                                // priority it beats, and the lower entry shifts down; e.g. with
                                // B(5), A(3), a C(4) replaces A in slot 1, while a D(6) gives
                                // D(6), B(5). A package already ranked is only placed in its own
                                // slot or one below it.
                                for (int i = 0; i < 2; i++) {
                                    if (priority > proiorityArray[i]) {
                                        int indexIndSparse = topsPriority.indexOfValue(info.activityInfo.packageName);
                                        if (indexIndSparse == -1 || indexIndSparse >= i) {
                                            for (int j = 1; j > i; j--) {
                                                proiorityArray[j] = proiorityArray[j - 1];
                                                topsPriority.put(j, topsPriority.valueAt(j - 1));
                                            }
                                            proiorityArray[i] = priority;
                                            topsPriority.put(i, info.activityInfo.packageName);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Dynamic receivers are matched against the action and the sender's permissions only.
            List<ReceiverRecord> registeredReceiverList = findMatchingReceivers(sourceProcess, intent, permiss);
            Log.i("BroadcastCenter", "handleBroadcast Intent:" + intent.toString()
                    + " staticBroadcast resolveInfos.size:" + (resolves != null ? resolves.size() : null)
                    + " dynamicItems.size:" + registeredReceiverList.size());
            List<ReceiverRecord> staticReceiverList = new ArrayList<>();
            if (resolves != null) {
                for (ResolveInfo info : resolves) {
                    if (bootCompleted) {
                        // An initiative boot broadcast with no ranked package reaches no static
                        // receiver at all.
                        if (topsCount == 0) {
                            break;
                        }
                        // Every receiver that a ranked package declares for this intent is kept,
                        // not only one per package.
                        int indexInSparse = topsPriority.indexOfValue(info.activityInfo.packageName);
                        if (indexInSparse < 0) {
                            continue;
                        }
                    }
                    // Static records are built only for this dispatch: pid -1, no filter and no
                    // binder, and they are never added to the receivers list.
                    ReceiverRecord item = new ReceiverRecord();
                    item.setActivityInfo(info.activityInfo);
                    item.setPackageName(info.activityInfo.packageName);
                    item.setReceiverName(info.activityInfo.name);
                    item.setFilter(null);
                    item.setPid(-1);
                    item.setProcessName(info.activityInfo.processName);
                    staticReceiverList.add(item);
                }
            }

            for (int i = 0; i < staticReceiverList.size(); i++) {
                ReceiverRecord item = staticReceiverList.get(i);
                ActivityInfo targetInfo = new ActivityInfo();
                targetInfo.packageName = item.getPackageName();
                targetInfo.processName = item.getProcessName();
                // The stub is picked from the target's package and process name only.
                ActivityInfo stubInfo = stubResolver.getStubReceiver(targetInfo);
                //转发Intent的action和data给预先准备的BroadcastReceiver
                Intent stubIntent = new Intent();
                stubIntent.setClassName(stubInfo.packageName, stubInfo.name);
                // The original intent rides as an extra, next to the target's ActivityInfo,
                // package, process and class names, so the stub receiver named by the router can
                // forward it.
                stubIntent.putExtra("com.selredex.double_another.OldIntent", intent);

                stubIntent.putExtra("target_info", item.getActivityInfo());
                stubIntent.putExtra("com.selredex.double_another.target.receiver.packagename", item.getPackageName());
                stubIntent.putExtra("com.selredex.double_another.target.receiver.processname", targetInfo.processName);
                stubIntent.putExtra("com.selredex.double_another.peceiver", item.getReceiverName());
                //设置进程名称，传到安装在client的BroadcastReceiver来处理广播转发
                stubIntent.putExtra("com.selredex.double_another.stub.receiver.processname", stubInfo.processName);
                // Ordered-result data is attached only when enqueueBroadcast found it in the
                // caller's bundle.
                if (targetRecord.resultInfo != null) {
                    stubIntent.putExtra("com.selredex.double_another.broadcast.param", targetRecord.resultInfo);
                }
                Log.i("BroadcastCenter", "handleBroadcast static targetReceiver.name:" + item.getReceiverName());
                context.sendBroadcast(stubIntent);
            }
            // Dynamic receivers are called after all static sends, in registration order.
            for (int i = 0; i < registeredReceiverList.size(); i++) {
                ReceiverRecord item = registeredReceiverList.get(i);
                deliverToReceiver(item, targetRecord);
            }
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
        Log.i("BroadcastCenter", " process next broadcast completed");
    }

    /**
     * Calls the receiver's binder through the hidden IIntentReceiver proxy. Up to API 16
     * performReceive takes six arguments; later versions add an int sendingUser. Every exception
     * is printed and swallowed, so one failing receiver does not stop delivery to the rest.
     */
    private void deliverToReceiver(ReceiverRecord targetReceiver, BroadcastRecord record) {
        Intent intent = record.intent;
        try {
            Class<?> proxyClass = Class.forName("android.content.IIntentReceiver$Stub$Proxy");
            Class<?> stubClass = Class.forName("android.content.IIntentReceiver$Stub");
            Method performReceive;
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                performReceive = proxyClass.getDeclaredMethod("performReceive", new Class[]{Intent.class, Integer.TYPE, String.class,
                        Bundle.class, Boolean.TYPE, Boolean.TYPE});
            } else {
                performReceive = proxyClass.getDeclaredMethod("performReceive", new Class[]{Intent.class, Integer.TYPE, String.class,
                        Bundle.class, Boolean.TYPE, Boolean.TYPE, Integer.TYPE});
            }
            Method asInterface = stubClass.getDeclaredMethod("asInterface", IBinder.class);
            //获取代理人，转发给原始ClientBroadcastReceiver来处理广播
            Object transmitProxy = asInterface.invoke(null, targetReceiver.getBinder());
            Log.i("BroadcastCenter", "handleBroadcast dynamic targetReceiver.name:" + targetReceiver.getReceiverName());
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                if (record.resultInfo != null) {
                    performReceive.invoke(transmitProxy, intent, record.resultInfo.resultCode,
                            record.resultInfo.resultData, record.resultInfo.resultExtras,
                            record.resultInfo.ordered, record.resultInfo.sticky);
                } else {
                    // Without result info the call is made as a plain broadcast: code 0, null data
                    // and extras, not ordered, not sticky.
                    performReceive.invoke(transmitProxy, intent, 0, null, null, false, false);
                }
            } else {//新系统多了一个参数 int sendingUser
                if (record.resultInfo != null) {
                    performReceive.invoke(transmitProxy, intent, record.resultInfo.resultCode,
                            record.resultInfo.resultData, record.resultInfo.resultExtras,
                            record.resultInfo.ordered, record.resultInfo.sticky, record.resultInfo.sendingUser);
                } else {
                    // Same plain defaults, with sendingUser 0.
                    performReceive.invoke(transmitProxy, intent, 0, null, null, false, false, 0);
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A registration with the same receiver name, ignoring case, and the same binder object is
     * ignored, and no sticky intent is replayed for it. Otherwise the record is stored and its
     * filter is compared with the system actions.
     */
    public void addRegisterReceiver(int pid, String packageName, String processName, IntentFilter intentFilter, IBinder receiverInner, String receiverName, String permission) {
        Log.i("BroadcastCenter", "addRegisterReceiver,pid=%d  packageName=%s targetProcessName=%s  receiverName=%s", pid, packageName, processName, receiverName);
        synchronized (receivers) {
            for (ReceiverRecord item : (List<ReceiverRecord>) receivers) {
                if (item.getReceiverName().equalsIgnoreCase(receiverName)
                        && receiverInner == item.getBinder()) {
                    return;
                }
            }
            ReceiverRecord insertItem = new ReceiverRecord();
            insertItem.setPid(pid);
            insertItem.setPackageName(packageName);
            insertItem.setProcessName(processName);
            insertItem.setFilter(intentFilter);
            insertItem.setReceiverName(receiverName);
            insertItem.setBinder(receiverInner);
            insertItem.setPermission(permission);
            receivers.add(insertItem);
            for (Intent intent : systemIntents) {
                // IntentFilter.match returns a negative code on mismatch and a positive match
                // category on success.
                int res = intentFilter.match(intent.getAction(), intent.getType(), null, null, null, null);
                if (res > 0) {
                    //监听的是系统广播时，取出当前的粘性广播，稍后投递给接收者
                    Intent registerIntent = context.registerReceiver(null, intentFilter);
                    if (registerIntent != null) {
                        Log.i("BroadcastCenter", "register system " + registerIntent);
                        Message msg = Message.obtain();
                        msg.what = 3;
                        BroadcastRecord broadcastRecord = new BroadcastRecord();
                        broadcastRecord.userId = -1;
                        broadcastRecord.intent = registerIntent;
                        PendingDispatch pendingDispatch = new PendingDispatch();
                        pendingDispatch.data = broadcastRecord;
                        pendingDispatch.receiver = insertItem;
                        msg.obj = pendingDispatch;
                        // Delivered one second later on the broadcast thread through message 3,
                        // handled by handleSystemBroadcast.
                        handler.sendMessageDelayed(msg, 1000);
                    }
                    // Only the first matching system action is checked, so a registration gets at
                    // most one sticky delivery.
                    return;
                }
            }
        }
    }

    /**
     * Drops every dynamic registration of the given process. Matches are collected first and
     * removed afterwards, so the list is not changed while it is being iterated.
     */
    public void removeReceiversByPid(int pid) {
        List<ReceiverRecord> deleteRecords = null;
        synchronized (receivers) {
            for (ReceiverRecord item : (List<ReceiverRecord>) receivers) {
                if (pid == item.getPid()) {
                    if (deleteRecords == null) {
                        deleteRecords = new ArrayList<ReceiverRecord>();
                    }
                    deleteRecords.add(item);
                }
            }
            if (deleteRecords != null && deleteRecords.size() > 0) {
                for (ReceiverRecord item : deleteRecords) {
                    receivers.remove(item);
                }
            } else {
                return;
            }
        }
    }

    /**
     * Removes at most one record: the first whose name and package match, ignoring case, and whose
     * binder is the same object.
     */
    public void removeRegisterReceiver(String packageName, String receiverName, IBinder receiverInner) {
        synchronized (receivers) {
            for (ReceiverRecord item : (List<ReceiverRecord>) receivers) {
                if (item.getReceiverName().equalsIgnoreCase(receiverName) && item.getPackageName().equalsIgnoreCase(packageName)) {
                    // A record matching name and package is removed only if the binder is the
                    // same object. The loop breaks right after a removal, so the iterator is not
                    // advanced past it.
                    if (item.getBinder() == receiverInner) {
                        receivers.remove(item);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Matches on the action alone; categories, type and data in the filter are not checked. E.g.
     * with sender permissions {"x.P"}, a receiver declaring "X.P" matches and one declaring none
     * does not; with no sender permissions every action match is kept, whatever its permission.
     */
    private List findMatchingReceivers(String sourceProcess, @NonNull Intent intent, String[] permiss) {
        List<ReceiverRecord> list = new ArrayList<>();
        synchronized (receivers) {
            for (ReceiverRecord item : (List<ReceiverRecord>) receivers) {
                if (item.getFilter().matchAction(intent.getAction())) {
                    // When the sender names permissions, a receiver with no permission does not
                    // match. A receiver that declares one needs it to equal one of the sender's
                    // permissions, ignoring case.
                    if (permiss != null && permiss.length > 0) {
                        if (item.getPermission() == null) {
                            continue;
                        }
                        for (int i = 0; i < permiss.length; i++) {
                            if (item.getPermission().equalsIgnoreCase(permiss[i])) {
                                list.add(item);
                                break;
                            }
                        }
                    } else {
                        list.add(item);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Only queues the broadcast and returns 0 at once; the dispatch happens later on the broadcast
     * thread. The bundle's class loader is set first, so the PendingResultInfo parcelable can be
     * read from it.
     */
    public int enqueueBroadcast(int userId, Intent intent, String callerPackage, List<ResolveInfo> resolves, Bundle bundle, String[] permissions) {
        Message msg = Message.obtain();
        msg.what = 1;
        BroadcastRecord broadcastRecord = new BroadcastRecord();
        broadcastRecord.userId = userId;
        broadcastRecord.intent = intent;
        broadcastRecord.callerPackage = callerPackage;
        broadcastRecord.resolveInfos = resolves;
        broadcastRecord.permissions = permissions;
        if (bundle != null) {
            bundle.setClassLoader(context.getClassLoader());
            broadcastRecord.resultInfo = bundle.getParcelable("com.selredex.double_another.broadcast.param");
        }
        msg.obj = broadcastRecord;
        handler.sendMessage(msg);
        return 0;
    }

    /**
     * One broadcast as queued for dispatch; resultInfo is null unless the caller's bundle carried
     * it.
     */
    private static class BroadcastRecord {
        private String sourceProcess;
        private int userId;
        private Intent intent;
        private String callerPackage;
        private List<ResolveInfo> resolveInfos;
        private String[] permissions;
        private PendingResultInfo resultInfo;
    }

    /**
     * Pairs one dynamic receiver with the sticky broadcast fetched for it at registration.
     */
    private static class PendingDispatch {
        private ReceiverRecord receiver;
        private BroadcastRecord data;
    }

    /**
     * Describes both kinds of receiver: dynamic records carry pid, filter, binder and permission,
     * while static records carry ActivityInfo and pid -1.
     */
    public static class ReceiverRecord {
        int pid;
        private ActivityInfo activityInfo;
        private String packageName;
        private IntentFilter filter;
        private IBinder binder;
        private String processName;
        private String receiverName;
        private String permission;

        public void setActivityInfo(ActivityInfo activityInfo) {
            this.activityInfo = activityInfo;
        }

        public ActivityInfo getActivityInfo() {
            return activityInfo;
        }

        public IBinder getBinder() {
            return binder;
        }

        public void setBinder(IBinder binder) {
            this.binder = binder;
        }

        public void setPermission(String permission) {
            this.permission = permission;
        }

        public String getPermission() {
            return this.permission;
        }

        public int getPid() {
            return pid;
        }

        public void setPid(int pid) {
            this.pid = pid;
        }

        public String getProcessName() {
            return processName;
        }

        public void setProcessName(String processName) {
            this.processName = processName;
        }

        public IntentFilter getFilter() {
            return filter;
        }

        public void setFilter(IntentFilter filter) {
            this.filter = filter;
        }

        public String getReceiverName() {
            return receiverName;
        }

        public void setReceiverName(String receiverName) {
            this.receiverName = receiverName;
        }

        public String getPackageName() {
            return packageName;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }
    }

    /**
     * Runs on the broadcast thread: what 1 dispatches a queued broadcast, 2 calls onIdle, and 3
     * delivers a sticky system broadcast.
     */
    private class CenterHandler extends Handler {

        CenterHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1://分发广播
                    handleBroadcast(msg);
                    break;
                case 2:
                    onIdle(true);
                    break;
                case 3://投递系统粘性广播
                    handleSystemBroadcast(msg);
                    break;
                default:
                    Log.i("BroadcastCenter", " unkow broadcast event");
                    break;
            }
        }
    }
}
