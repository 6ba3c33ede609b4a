/*
 * Keeps its own model of activity tasks and uses it to choose launch flags and to track which
 * activity started which for a result. Before a launch, tryUpdateMatchStack or redirectStart picks
 * the task the target would join and rewrites the launch flags. It also stores a LastPair under
 * the target component and, for result launches, a PendingLaunch. When the activity is created,
 * addNodeToStack pops that LastPair to place the node and turns the matching PendingLaunch into a
 * ClientRecord keyed by the new token, while removeNodeFromStack and removeActivitiesByPid take
 * nodes out and drop tasks left empty. rewriteRunningTasks overwrites the system's running-task
 * list with the modeled base and top activities, and tokens are matched throughout by IBinder
 * identity.
 */
package com.selredex.double_another.router;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.selredex.double_another.client.IDockerClient;
import com.selredex.helper.Log;
import com.selredex.helper.compat.MyRunningTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ActivityStack {

    private Context context;
    /**
     * Modeled tasks, newest first: addNodeToStack pushes new TaskRecords onto the front and
     * lookups scan from index 0, so when several tasks match, the most recently created one wins.
     */
    private LinkedList tasks = new LinkedList();
    /**
     * Task that received the most recently added node; findTaskByToken and findTargetTask try it
     * before scanning the whole list.
     */
    private TaskRecord topTask;
    /**
     * Maps an activity's token to the ClientRecord of the activity that started it for a result;
     * filled by activatePendingLaunch and emptied entry by entry in removeNodeFromStack.
     */
    private Map clientRecords = new HashMap(1);
    private ProcessRegistry processManager;
    /**
     * Result launches that have been decided but whose target activity has not been added yet;
     * each is matched by component name in activatePendingLaunch.
     */
    private List pendingLaunches = new ArrayList(1);
    /**
     * Keyed by target ComponentName; holds the caller token and intent of a launch until
     * addNodeToStack pops them to find the task for the new node.
     */
    private Map lastPairs = new HashMap(1);
    /**
     * Source and replacement activity of the last redirectStart; rewriteRunningTasks reads it for
     * tasks it does not model, and addNodeToStack clears it.
     */
    private RedirectInfo redirect;
    // Fallback caller record used when a forwarded result finds no calling activity
    private ForwardGuard forwardGuard;

    public ActivityStack(ProcessRegistry processManager, Context context) {
        this.context = context;
        this.processManager = processManager;
    }

    /**
     * Entries are never merged: two launches of the same component add two entries, and
     * activatePendingLaunch consumes them in insertion order, one per created activity.
     */
    public void addPendingLaunch(IBinder token, ComponentName name, int requestCode) {
        this.pendingLaunches.add(new PendingLaunch(token, name, requestCode));
    }

    /**
     * Binds a newly created activity to the first pending launch whose component equals name. With
     * no match the list is left as it is and no ClientRecord is made, so getCallingComponent
     * returns null for that token.
     */
    private void activatePendingLaunch(IBinder token, ComponentName name) {
        if(this.pendingLaunches.size() != 0) {
            Iterator iterator = this.pendingLaunches.iterator();
            PendingLaunch pending;
            do {
                if(!iterator.hasNext()) {
                    return;
                }
                pending = (PendingLaunch)iterator.next();
            } while(!pending.name.equals(name));
            // The new activity's token maps to its caller's token and request code.
            this.clientRecords.put(token, new ClientRecord(pending.token, pending.requestCode));
            this.pendingLaunches.remove(pending);
        }
    }

    private void removeClientRecord(IBinder token) {
        if(this.clientRecords.containsKey(token)) {
            this.clientRecords.remove(token);
        }
        // The guard is dropped when the destroyed token is the caller stored in its record,
        // compared by identity.
        if(forwardGuard != null && forwardGuard.clientRecord.token == token){
            forwardGuard = null;
        }

    }

    /**
     * Resolves the caller in two steps: the ClientRecord gives the caller's token, then every task
     * is scanned for a node holding that token. Null comes back when the token has no record, the
     * record has no caller token, or the caller is no longer in any task, for example after
     * removeNodeFromStack took it out.
     */
    public ComponentName getCallingComponent(IBinder token) {
        ClientRecord record = (ClientRecord) this.clientRecords.get(token);
        IBinder callerToken = null;
        ComponentName result = null;
        if(record != null) {
            callerToken = record.token;
            if(callerToken == null) {
                return result;
            }
            int i = 0;

            for(int size = this.tasks.size(); i < size; ++i) {
                Iterator iterator = ((TaskRecord)this.tasks.get(i)).activities.iterator();

                while(iterator.hasNext()) {
                    ActivityNode node = (ActivityNode)iterator.next();
                    if(callerToken == node.token) {
                        result = new ComponentName(node.activityInfo.packageName, node.activityInfo.name);
                        return result;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Same two-step lookup as getCallingComponent, but returns the caller node's ActivityInfo
     * instead of building a ComponentName.
     */
    public ActivityInfo getCallingActivityInfo(IBinder token) {
        ClientRecord record = (ClientRecord)this.clientRecords.get(token);
        IBinder callerToken = null;
        ActivityInfo result = null;
        if(record != null) {
            callerToken = record.token;
            if(callerToken == null) {
                return result;
            }
            int i = 0;

            for(int size = this.tasks.size(); i < size; ++i) {
                Iterator iterator = ((TaskRecord)this.tasks.get(i)).activities.iterator();

                while(iterator.hasNext()) {
                    ActivityNode node = (ActivityNode)iterator.next();
                    if(callerToken == node.token) {
                        result = node.activityInfo;
                        return result;
                    }
                }
            }
        }

        return result;
    }

    public ClientRecord getClientRecord(IBinder token) {
        return (ClientRecord)this.clientRecords.get(token);
    }

    /**
     * Saves the token's current caller record so that a later forwarding launch from this token
     * still finds a caller after the real caller has left the stack. Only one guard exists at a
     * time: a new call replaces the old one, and a token with no record leaves the guard
     * unchanged.
     */
    public  void setPreventForward(IBinder token){
        ClientRecord record = this.getClientRecord(token);
        if (record != null){
            forwardGuard = new ForwardGuard(record, token);
        }else{
            Log.w("ActivityStack", "setPreventForwardResult fail");
        }

    }

    /**
     * Records the redirect, stores the LastPair for toInfo and registers any result link, but
     * looks up no task; the returned flags are only those mergeLaunchFlags copies from the intent.
     */
    public synchronized int redirectStart(ActivityInfo fromInfo, Intent intent, ActivityInfo toInfo, IBinder token, int requestCode) {
        redirect = new RedirectInfo(fromInfo, toInfo);
        recordLastPairTask(token, intent, toInfo);
        dealForwardRelation(requestCode, token, intent, toInfo);
        return mergeLaunchFlags(intent, 0);
    }

    /**
     * Edits the system's task list in place and returns the same object. A task whose id matches a
     * modeled TaskRecord takes that record's base and top activities; other tasks change only
     * while a redirect is pending.
     */
    public synchronized MyRunningTask rewriteRunningTasks(MyRunningTask runningTasks) {
        List<ActivityManager.RunningTaskInfo> taskInfos = runningTasks.getRunningTaskInfos();
        Iterator iterator = taskInfos.iterator();
        while (iterator.hasNext()) {
            ActivityManager.RunningTaskInfo info = (ActivityManager.RunningTaskInfo) iterator.next();
            boolean found = false;
            Iterator taskIterator = this.tasks.iterator();
            while (taskIterator.hasNext()) {
                ActivityStack.TaskRecord task = (ActivityStack.TaskRecord) taskIterator.next();
                if (task.taskId == info.id) {
                    info.baseActivity = task.baseActivity;
                    info.topActivity = task.topActivity;
                    found = true;
                    break;
                }
            }
            // Package and class are compared case-insensitively. A task holding only the redirect
            // source gets the target as both base and top; otherwise only a top that is the source
            // is replaced. For example, with a redirect from X to Y, a task [X] becomes [Y], while
            // a task with base Z and top X keeps Z and shows Y on top.
            if (!found && redirect != null) {
                if ((info.baseActivity.getPackageName()).equalsIgnoreCase(redirect.fromInfo.packageName)
                        && (info.baseActivity.getClassName()).equalsIgnoreCase(redirect.fromInfo.name)) {
                    if (info.numActivities == 1) {
                        info.baseActivity = new ComponentName(redirect.toInfo.packageName, redirect.toInfo.name);
                        info.topActivity = info.baseActivity;
                        continue;
                    }
                }

                if (info.topActivity.getPackageName().equalsIgnoreCase(redirect.fromInfo.packageName)
                        && info.topActivity.getClassName().equalsIgnoreCase(redirect.fromInfo.name)) {
                    info.topActivity = new ComponentName(redirect.toInfo.packageName, redirect.toInfo.name);
                }
            }
        }
        return runningTasks;
    }


    /** 尝试更新stack
     * @param intent 需要启动的目标intent
     * @param toInfo 需要启动的目标activityInfo
     * @param fromInfo 源启动来源的activityInfo
     * @param fromToken 源启动来源的Token
     * @param requestCode 源启动来源的请求码   <0为非startForResult
     * @return result_flags 返回值会是修改后的flag值
     */
    public synchronized int tryUpdateMatchStack(Intent intent, ActivityInfo toInfo,  ActivityInfo fromInfo, IBinder fromToken, int requestCode) {
        // The task is chosen first and the LastPair is then stored under the target's component,
        // so addNodeToStack can look up a task again from the stored caller token and intent when
        // the activity is created.
        TaskRecord targetTask = findTargetTask(toInfo, fromInfo, fromToken, intent);

        recordLastPairTask(fromToken, intent, toInfo);
        // Only five intent flags are carried over; CLEAR_TOP, SINGLE_TOP and REORDER_TO_FRONT are
        // read below to choose a path but are not part of the returned value.
        int result_flags = mergeLaunchFlags(intent, 0);
        if (targetTask == null) {
            // With no modeled task, only a singleInstance target adds NEW_TASK, and the result
            // link is always registered.
            if (toInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE){
                result_flags |= Intent.FLAG_ACTIVITY_NEW_TASK;//创建新栈
            }
            dealForwardRelation(requestCode, fromToken, intent, toInfo);
        } else {
            // Set when the launch will reach an existing instance of the target, which adds
            // SINGLE_TOP to the result.
            boolean isForwardCleanTop = false;
            // Modes and flags that may clear down to an existing instance. clearActivity is tried
            // first and isTopMatch only when it returns false, which covers a target already on
            // top, since clearActivity returns false when nothing sits above the match. A
            // singleTop activity launched with the SINGLE_TOP flag also lands here because its
            // mode is not standard.
            if (toInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE
                    || toInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                    || (toInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP && ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0))
                    || (toInfo.launchMode != ActivityInfo.LAUNCH_MULTIPLE && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0)
                    || (intent.getAction() != null && intent.getAction().equalsIgnoreCase(Intent.ACTION_MAIN)
                        && intent.getCategories() != null && intent.getCategories().contains("android.intent.category.LAUNCHER"))) {
                isForwardCleanTop = clearActivity(targetTask, toInfo) || isTopMatch(targetTask, toInfo);
            } else if (toInfo.launchMode == ActivityInfo.LAUNCH_MULTIPLE && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                isForwardCleanTop = clearActivity(targetTask, toInfo);
            } else if (toInfo.launchMode == ActivityInfo.LAUNCH_MULTIPLE && (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                isForwardCleanTop = isTopMatch(targetTask, toInfo);
            } else if (toInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
                isForwardCleanTop = isTopMatch(targetTask, toInfo);
            } else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || (intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
                 clearActivityIncludeSelf(targetTask, toInfo);
            }
            if (isForwardCleanTop) {
                result_flags |= Intent.FLAG_ACTIVITY_SINGLE_TOP;
            }
            // Adds NEW_TASK for a singleInstance target whose task is not the current top task.
            result_flags = applySingleTopFlag(result_flags, targetTask, toInfo);
            // With SINGLE_TOP set, the existing instance is reused, so no pending launch is
            // registered and that activity keeps the ClientRecord it already has.
            if ((result_flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) == 0 ) {
                dealForwardRelation(requestCode, fromToken, intent, toInfo);
            }
            Log.i("ActivityStack" , "tryUpdateMatchStatck  activityInfo.launchMode=%s   result_flags=%s   token=%s" , toInfo.launchMode, result_flags, fromToken != null ? fromToken.toString() : "null");
        }
        return result_flags;
    }

    /**
     * Only ever adds NEW_TASK, and only for a singleInstance target whose task differs from
     * topTask; nothing changes while topTask is null.
     */
    private int applySingleTopFlag(int result_flags, TaskRecord targetTask, ActivityInfo activityInfo) {
        if (topTask != null && targetTask != null) {
            if (targetTask != topTask) {
                if (activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE) {
                    result_flags |= Intent.FLAG_ACTIVITY_NEW_TASK;
                }
            }
        }
        return result_flags;
    }

    /**
     * Copies five flags from the intent into result_flags and leaves every other flag out.
     * Example: intent flags NEW_TASK | CLEAR_TOP | NO_HISTORY with result_flags 0 return NEW_TASK
     * | NO_HISTORY.
     */
    private int mergeLaunchFlags(Intent intent, int result_flags) {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
            result_flags |= Intent.FLAG_ACTIVITY_NEW_TASK;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0) {
            result_flags |= Intent.FLAG_ACTIVITY_FORWARD_RESULT;
        }

        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0) {
            result_flags |= Intent.FLAG_ACTIVITY_NO_HISTORY;
        }
        if ((intent.getFlags()&Intent.FLAG_ACTIVITY_NO_USER_ACTION) != 0) {
            result_flags |= Intent.FLAG_ACTIVITY_NO_USER_ACTION;
        }
        if ((intent.getFlags()&Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            result_flags |= Intent.FLAG_ACTIVITY_CLEAR_TASK;
        }
        return result_flags;
    }

    /**
     * The first entry for a component stays until it is popped; a second launch of the same
     * component before its activity is added does not replace the stored caller and intent. A null
     * activityInfo records nothing.
     */
    private void recordLastPairTask(IBinder token, Intent intent, ActivityInfo activityInfo) {
        if (activityInfo != null) {
            ComponentName componentName = new ComponentName(activityInfo.packageName, activityInfo.name);
            Log.i("ActivityStack" , "addLastPairTask cn=" + componentName.toString());
            if (!lastPairs.containsKey(componentName)) {
                lastPairs.put(componentName, new LastPair(token, intent));
            }
        }
    }

    /**
     * Decides who receives the target's result. A requestCode of zero or more links the target to
     * token directly. A negative code with FORWARD_RESULT passes token's own caller on instead,
     * found through getCallingComponent or, failing that, through the guard saved for the same
     * token; any other launch registers nothing.
     */
    private void dealForwardRelation(int requestCode, IBinder token, Intent intent, ActivityInfo activityInfo) {
        Log.i("ActivityStack" , "dealForwardRelation  requestCode=%s  token=%s targetIntent=%s  activityInfo=%s" ,
                requestCode  , token != null ? token.toString() : "null" ,
                intent != null ? intent.toString() : "null" ,
                 activityInfo != null ? activityInfo.toString() : "null"
                 );
        // Example: A starts B with code 5, giving the pending entry (A, B, 5) and then
        // clientRecords[B] = (A, 5). If B then starts C with FORWARD_RESULT and code -1, the next
        // branch adds (A, C, 5), so C's result goes to A.
        if (requestCode >= 0) {
            ComponentName cn = new ComponentName(activityInfo.packageName, activityInfo.name);
            addPendingLaunch(token, cn, requestCode);
        } else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0) {
            ComponentName cn = getCallingComponent(token);
            Log.i("ActivityStack" , "dealForwardRelation  getCallingActivity:"+
                    (cn != null ? cn.toString() : "null")
            );
            if (cn != null) {
                ClientRecord clientRecord = (ClientRecord) clientRecords.get(token);
                // Forwarding hands the forwarding activity's own caller and request code to the
                // new target, so the result skips the forwarding activity. The request code
                // is the one activatePendingLaunch stored.
                addPendingLaunch(clientRecord.token, new ComponentName(activityInfo.packageName, activityInfo.name), clientRecord.requestCode);
            } else if (forwardGuard != null && forwardGuard.token == token) {
                // The guard applies only when the forwarding token is the one that called
                // setPreventForward.
                addPendingLaunch(forwardGuard.clientRecord.token, new ComponentName(activityInfo.packageName, activityInfo.name), forwardGuard.clientRecord.requestCode);
            }
        }
    }

    /**
     * Snapshot made by setPreventForward: token is the activity that asked, and clientRecord is
     * its caller record at that moment.
     */
    static class ForwardGuard{
        ClientRecord clientRecord;
        IBinder token;

        ForwardGuard(ClientRecord clientRecord, IBinder token) { this.clientRecord = clientRecord; this.token = token;}
    }

    /**
     * Caller token and intent of a decided launch; addNodeToStack feeds them back into
     * findTargetTask.
     */
    static class LastPair {
        IBinder token;
        Intent intent;

        public LastPair(IBinder token, Intent intent) {
            this.token = token;
            this.intent = intent;
        }
    }

    /**
     * A result link waiting for its target: token and requestCode become the ClientRecord of the
     * first created activity whose component equals name.
     */
    static class PendingLaunch {
        IBinder token;
        ComponentName name;
        int requestCode;

        public PendingLaunch(IBinder token, ComponentName name, int requestCode) {
            this.token = token;
            this.name = name;
            this.requestCode = requestCode;
        }
    }

    /**
     * token is the caller's token, and requestCode the code it asked the result with.
     */
    public static class ClientRecord {
        int requestCode;
        IBinder token;

        public ClientRecord(IBinder token, int requestCode) {
            this.token = token;
            this.requestCode = requestCode;
        }
    }

    static class RedirectInfo{
        public ActivityInfo fromInfo;
        public ActivityInfo toInfo;
        public RedirectInfo(ActivityInfo fromInfo, ActivityInfo toInfo) {
            this.fromInfo = fromInfo;
            this.toInfo = toInfo;
        }

    }

    /**
     * One created activity in the model. addNodeToStack uses taskAffinity and targetAffinity as a
     * new task's affinity and rootAffinity.
     */
    public static class ActivityNode {
        public int taskId;
        private ActivityInfo launchInfo;
        private ActivityInfo activityInfo;
        public IBinder token;
        public int pid;
        private IBinder parentToken;
        public String taskAffinity;
        public String targetAffinity;

        public ActivityNode(ActivityInfo launchInfo, ActivityInfo activityInfo, int pid, IBinder token, IBinder parentToken) {
            this.launchInfo = launchInfo;
            this.activityInfo = activityInfo;
            this.pid = pid;
            this.token = token;
            this.parentToken = parentToken;
            // launchInfo must not be null here, because its affinity is read in the constructor.
            taskAffinity = launchInfo.taskAffinity;
            targetAffinity = activityInfo.taskAffinity;
        }

        public IBinder getToken() {
            return this.token;
        }

        public ActivityInfo getActivityInfo(){
            return activityInfo;
        }
    }

    /**
     * Activities are ordered top first: index 0 is the top and the last element is the base.
     * affinity and rootAffinity are set when the task is created and change only when its base is
     * removed.
     */
    public static class TaskRecord {
        private LinkedList activities;
        public ComponentName baseActivity;
        public ComponentName topActivity;
        public int taskId;
        public String affinity;
        public String rootAffinity;

        public TaskRecord(String affinity, String rootAffinity) {
            this.activities = new LinkedList();
            this.affinity = affinity;
            this.rootAffinity = rootAffinity;
        }

        /**
         * push inserts at index 0, so the new node becomes the top; topActivity and baseActivity
         * are not touched here, and callers set them.
         */
        public void addActivity(ActivityNode node) {
            this.activities.push(node);
        }

        /**
         * Removes only the first node whose token is the same object. When the last node goes,
         * topActivity and baseActivity keep their old values, and the callers drop empty tasks.
         */
        public void removeActivity(IBinder token) {
            int size = this.activities.size();

            for(int i = 0; i < size; ++i) {
                if(token == ((ActivityNode)this.activities.get(i)).token) {
                    this.activities.remove(i);
                    // Removing the first element (the top) moves topActivity to the new first
                    // node. Removing the last element (the base) moves baseActivity, affinity and
                    // rootAffinity to the new last node. Removing A from [C, B, A] makes B the
                    // base, with B's affinities.
                    if(i == 0 && !this.activities.isEmpty()) {
                        ActivityNode topNode = (ActivityNode)this.activities.get(0);
                        this.topActivity = new ComponentName(topNode.activityInfo.packageName, topNode.activityInfo.name);
                    }
                    if(i == size - 1) {
                        int newSize = this.activities.size();
                        if(newSize > 0) {
                            ActivityNode activityNode = (ActivityNode)this.activities.get(newSize - 1);
                            this.baseActivity = new ComponentName(activityNode.activityInfo.packageName, activityNode.activityInfo.name);
                            this.affinity = activityNode.taskAffinity;
                            this.rootAffinity = activityNode.targetAffinity;
                        }
                    }
                    break;
                }
            }

        }

        public int getActivityCount() {
            return this.activities.size();
        }

        public ActivityNode getActivity(int index) {
            return (ActivityNode)this.activities.get(index);
        }

    }

    /**
     * Compares only the class name, ignoring case and the package; an empty task never matches.
     */
    private boolean isTopMatch(TaskRecord targetTask, ActivityInfo activityInfo) {
        return targetTask.getActivityCount()>0 && targetTask.getActivity(0).getActivityInfo().name.equalsIgnoreCase(activityInfo.name);

    }

    /**
     * Finds the topmost node with the target's class name, then calls queryPid over binder on each
     * node above it whose process has a record. Returns true only if the target sits below at
     * least one such node and at least one call returned without RemoteException; no node is
     * removed. Example: for [C, B, A] and target A, C and B are queried, while target C queries
     * nothing and gives false.
     */
    private boolean clearActivity(TaskRecord targetTask, ActivityInfo activityInfo) {
        int j;
        for (j = 0; j < targetTask.getActivityCount() && !targetTask.getActivity(j).getActivityInfo().name.equalsIgnoreCase(activityInfo.name); j++) {
        }
        boolean findTargetCleanTop = false;
        if (j < targetTask.getActivityCount()) {
            for (int i = 0; i < j; i++) {
                ActivityNode activityNode = targetTask.getActivity(i);
                ProcessRegistry.ProcessRecord processRecord = processManager.getProcessRecord(activityNode.pid);
                if (processRecord != null) {
                    IDockerClient client = IDockerClient.Stub.asInterface(processRecord.getBinder());
                    try {

                        client.queryPid(activityNode.token);

                        findTargetCleanTop = true;
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        Log.i("ActivityStack" , "clearActivity  activityInfo.launchMode=%s   isCleanTop=%s" , activityInfo.launchMode, findTargetCleanTop);
        return findTargetCleanTop;
    }

    /**
     * Like clearActivity, but it also queries the target itself and removes nodes whose process
     * has no record or whose call throws. The result is true when any scanned node had a process
     * record, even if its call failed. Example: [C, B, A] with target B checks C and B; if C's pid
     * has no record, C is removed and B becomes the top.
     */
    private boolean clearActivityIncludeSelf(TaskRecord targetTask, ActivityInfo activityInfo) {
        int j;
        for (j=0;  j< targetTask.getActivityCount() && !targetTask.getActivity(j).getActivityInfo().name.equalsIgnoreCase(activityInfo.name); j++) {
        }
        boolean findTargetCleanTop = false;
        if (j < targetTask.getActivityCount()) {
            List<ActivityNode> staleNodes = new ArrayList<ActivityNode>();
            for (int i = 0; i <= j; i++) {
                ActivityNode activityNode = targetTask.getActivity(i);
                ProcessRegistry.ProcessRecord processRecord = processManager.getProcessRecord( activityNode.pid);
                if (processRecord != null) {
                    IDockerClient client = IDockerClient.Stub.asInterface(processRecord.getBinder());
                    try {

                        client.queryPid(activityNode.token);
                    } catch (RemoteException e) {
                        e.printStackTrace();

                        // A node is removed when its client call fails or its process has no
                        // process record. Nodes that answer stay in the task.
                        staleNodes.add(activityNode);
                    }
                    findTargetCleanTop = true;
                }else{
                    staleNodes.add(activityNode);
                }
            }
            // Removal waits until the scan ends, because removeActivity shifts the indices that
            // getActivity(i) reads.
            if (staleNodes.size() > 0) {
                for (ActivityNode activityNode : staleNodes) {
                    targetTask.removeActivity(activityNode.token);
                }
            }
        }
        Log.i("ActivityStack" , "clearActivityIncludeself  activityInfo.launchMode=%s   isCleanTop=%s" , activityInfo.launchMode,  findTargetCleanTop);
        return findTargetCleanTop;
    }

    /**
     * Removes the entry it returns, so each stored launch places at most one node; returns null
     * when the component has none.
     */
    private LastPair popLastPairTask(String packageName, String className) {
        ComponentName cn = new ComponentName(packageName, className);
        Log.i("ActivityStack" , "popLastPairTask  cn:"+cn.toString()   );
        if (lastPairs.containsKey(cn)) {
            return (LastPair) lastPairs.remove(cn);
        }
        Log.i("ActivityStack" , "popLastPairTask  not found task"   );
        return null;
    }

    /**
     * Called after an activity is created. Without a stored LastPair, or when findTargetTask finds
     * nothing, the node starts a new task at the front of tasks.
     */
    public synchronized void addNodeToStack(ActivityInfo launchInfo, ActivityInfo activityInfo, int pid, IBinder token) {
        LastPair lastPairTask = popLastPairTask(activityInfo.packageName, activityInfo.name);
        ActivityNode node = new ActivityNode(launchInfo, activityInfo, pid, token, lastPairTask != null ? lastPairTask.token : null);
        TaskRecord targetTask = null;
        if (lastPairTask != null) {
            // activityInfo is passed as the target and launchInfo as the source, together with the
            // caller token and intent stored at launch time.
            targetTask = findTargetTask(activityInfo, launchInfo, lastPairTask.token, lastPairTask.intent);
        }
        if (targetTask != null) {
            node.taskId = targetTask.taskId;
            targetTask.addActivity(node);
            // Joining an existing task changes only its top; the base stays as it was.
            targetTask.topActivity = new ComponentName(activityInfo.packageName, activityInfo.name);
        } else {
            targetTask = new TaskRecord(node.taskAffinity, node.targetAffinity);
            targetTask.baseActivity = new ComponentName(activityInfo.packageName, activityInfo.name);
            targetTask.topActivity = new ComponentName(activityInfo.packageName, activityInfo.name);
            // The new task takes the id of the first task the system reports, or -1 when it
            // reports none; rewriteRunningTasks and tryMoveTaskToFront match on this id.
            targetTask.taskId = getTopRunningTaskId(activityInfo);
            node.taskId = targetTask.taskId;
            targetTask.addActivity(node);
            this.tasks.push(targetTask);
        }
        this.topTask = targetTask;
        // A pending redirect ends here, so rewriteRunningTasks uses it only between redirectStart
        // and the next added activity.
        if (redirect != null) {
            redirect = null;
        }
        // Links this token to its caller when a pending result launch names this component.
        activatePendingLaunch(token, new ComponentName(activityInfo.packageName, activityInfo.name));
        Log.i("ActivityStack" , "addNodeToStack  activityInfo=%s   activityToken=%s  pid=%s"
                , activityInfo.toString() , token.toString() , pid
        );

    }

    /**
     * Reads at most 30 running tasks and takes the id at index 0.
     */
    private int getTopRunningTaskId(ActivityInfo activityInfo) {
        ActivityManager activityManager = (ActivityManager) this.context.getSystemService("activity");

        List<ActivityManager.RunningTaskInfo> runingTasks = activityManager.getRunningTasks(30);
        int count = runingTasks.size();
        return count > 0 ? runingTasks.get(0).id : -1;

    }

    /**
     * Tries topTask before scanning every task; tokens are compared by identity, and null is
     * returned when no node holds the token.
     */
    private TaskRecord findTaskByToken(IBinder token) {
        int i;
        int size;
        if (topTask != null && topTask.getActivityCount() > 0) {
            size = topTask.getActivityCount();
            for (i = 0; i < size; i++) {
                if (topTask.getActivity(i).getToken() == token) {
                    return this.topTask;
                }
            }
        }
        size = this.tasks.size();
        if (size == 0) {
            return null;
        }
        for (i = 0; i < size; i++) {
            TaskRecord task = (TaskRecord) this.tasks.get(i);
            int activityCount = task.getActivityCount();
            for (int j = 0; j < activityCount; j++) {
                if (task.getActivity(j).token == token) {
                    return task;
                }
            }
        }
        return null;
    }

    /**
     * Removes the node and, if its task is left empty, the task itself; the client record is
     * removed even when no task held the token. topTask is not reassigned here, and
     * findTaskByToken and findTargetTask check its activity count before using it.
     */
    public synchronized void removeNodeFromStack(ActivityInfo launchInfo, ActivityInfo activityInfo, int pid, IBinder token) {
        TaskRecord task = this.findTaskByToken(token);
        if(task != null) {
            task.removeActivity(token);
            if(task.getActivityCount() == 0) {
                this.tasks.remove(task);
            }
        }

        this.removeClientRecord(token);
        Log.i("ActivityStack" , "removeNodeFromeStack  activityInfo=%s   activityToken=%s  pid=%s"
                , activityInfo.toString() , token.toString() , pid);

    }

    /**
     * Lookup order: for singleInstance, a task already holding the same package and class. Then,
     * with NEW_TASK, the first task whose affinity equals the source's. Otherwise, the top task
     * and then any task that is compatible and holds the caller token, and finally the first task
     * matching the source's affinity. Affinities are compared ignoring case, and a null source
     * affinity matches nothing.
     */
    private TaskRecord findTargetTask(ActivityInfo toInfo, ActivityInfo fromInfo, IBinder token, Intent intent) {
        int size = this.tasks.size();
        TaskRecord result = null;
        if(size == 0) {
            return result;
        } else {
            int i;
            TaskRecord task;
            // For singleInstance, any task already holding the same package and class is reused.
            if(toInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE) {
                for(i = 0; i < size; ++i) {
                    task = (TaskRecord)this.tasks.get(i);

                    for(int j = 0; j < task.getActivityCount(); ++j) {
                        ActivityNode node = task.getActivity(j);
                        if(TextUtils.equals(node.activityInfo.packageName, toInfo.packageName) && TextUtils.equals(node.activityInfo.name, toInfo.name)) {
                            return task;
                        }
                    }
                }
            }

            int k;
            // With NEW_TASK the caller token is not consulted and the source affinity alone
            // decides; for example, a source with affinity p lands in the newest task with
            // affinity p, or in none.
            if((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
                String affinity = fromInfo.taskAffinity;

                for(k = 0; k < size; ++k) {
                    task = (TaskRecord)this.tasks.get(k);
                    if(task.affinity != null && task.affinity.equalsIgnoreCase(affinity)) {
                        return task;
                    }
                }

                return result;
            } else {
                if(this.topTask != null && this.topTask.getActivityCount() > 0 && this.isTaskCompatible(this.topTask, toInfo)) {
                    i = this.topTask.getActivityCount();

                    for(k = 0; k < i; ++k) {
                        if(this.topTask.getActivity(k).getToken() == token) {
                            return this.topTask;
                        }
                    }
                }

                for(i = 0; i < size; ++i) {
                    task = (TaskRecord)this.tasks.get(i);
                    if(this.isTaskCompatible(task, toInfo)) {
                        int count = task.getActivityCount();

                        for(int j = 0; j < count; ++j) {
                            if(task.getActivity(j).getToken() == token) {
                                return task;
                            }
                        }
                    }
                }

                // This fallback does not call isTaskCompatible, so here a singleInstance target
                // can be matched to a task whose base is in another package.
                for(i = 0; i < size; ++i) {
                    task = (TaskRecord)this.tasks.get(i);
                    if(task.affinity != null && task.affinity.equalsIgnoreCase(fromInfo.taskAffinity)) {
                        return task;
                    }
                }

                return result;
            }
        }
    }

    /**
     * Targets that are not singleInstance fit any task; a singleInstance target fits only a task
     * whose base package equals its own, ignoring case.
     */
    private boolean isTaskCompatible(TaskRecord task, ActivityInfo activityInfo) {
        return activityInfo.launchMode != ActivityInfo.LAUNCH_SINGLE_INSTANCE || task.baseActivity.getPackageName().equalsIgnoreCase(activityInfo.packageName);
    }

    /**
     * Tasks are scanned newest first, so the most recently created task with a matching
     * rootAffinity wins.
     */
    private TaskRecord findTaskByAffinity(Intent intent, ActivityInfo activityInfo) {
        int size = this.tasks.size();

        for(int i = 0; i < size; ++i) {
            TaskRecord task = (TaskRecord)this.tasks.get(i);
            // rootAffinity is the base activity's own affinity, which is matched against the
            // target's affinity. A task without one (an empty affinity) matches nothing.
            if(task.rootAffinity != null && task.rootAffinity.equalsIgnoreCase(activityInfo.taskAffinity)) {
                return task;
            }
        }

        return null;
    }

    /**
     * Returns true only when moveTaskToFront was actually called.
     */
    public boolean tryMoveTaskToFront(Intent intent, ActivityInfo activityInfo) {
        boolean moved = false;
        TaskRecord activityTask = this.findTaskByAffinity(intent, activityInfo);
        if(activityTask != null) {
            if(activityTask.getActivityCount() <= 0) {
                return false;
            }

            ActivityManager activityManager = (ActivityManager)this.context.getSystemService("activity");
            ProcessRegistry.ProcessRecord processRecord = processManager.getProcessRecordByActivity(activityInfo);
            Iterator itr = activityManager.getRunningTasks(30).iterator();

            while (itr.hasNext()) {
                ActivityManager.RunningTaskInfo runingTask = (ActivityManager.RunningTaskInfo) itr.next();
                // The task moves only when the system still lists it among its first 30 tasks and
                // the activity's process has a process record. Otherwise the method returns false.
                if (runingTask.id == activityTask.taskId && processRecord != null) {
                    // Skips the -1 that getTopRunningTaskId stores when the system lists no task.
                    if (runingTask.id != -1) {
                        Log.i("ActivityStack", "tryMoveTaskToFront  runingTask.id=%s   activityTask.taskId =%s  runingTask.baseActivity.getPackageName()=%s  activityInfo.packageName=%s"
                                , runingTask.id, activityTask.taskId, runingTask.baseActivity.getPackageName(), activityInfo.packageName);

                        activityManager.moveTaskToFront(runingTask.id, ActivityManager.MOVE_TASK_WITH_HOME);
                        moved = true;
                        break;
                    }
                }
            }
        }

        return moved;
    }

    /**
     * Takes every node of the given pid out of every task, then drops the tasks left empty. Tokens
     * are gathered before removal because removeActivity shifts the indices being scanned. Empty
     * tasks are removed after the loop so tasks.get(t) still walks the original order, and a task
     * that was already empty is dropped as well.
     */
    public synchronized void removeActivitiesByPid(int pid, int uid) {
        int size = this.tasks.size();
        List tokens = null;
        LinkedList emptyTasks = null;

        int t;
        for(t = 0; t < size; ++t) {
            TaskRecord task = (TaskRecord)this.tasks.get(t);
            int count = task.getActivityCount();
            // The token list is reused across tasks and cleared here, so tokens from one task are
            // not removed again from the next.
            if(tokens != null) {
                tokens.clear();
            }
            int i;

            for(i = 0; i < count; ++i) {
                ActivityNode node = task.getActivity(i);
                if(node.pid == pid) {
                    if(tokens == null) {
                        tokens = new ArrayList();
                    }

                    tokens.add(node.token);
                }
            }

            i = 0;
            if(tokens != null) {
                i = tokens.size();
            }

            for(int k = 0; k < i; ++k) {
                task.removeActivity((IBinder)tokens.get(k));
            }

            if(task.getActivityCount() == 0) {
                if(emptyTasks == null) {
                    emptyTasks = new LinkedList();
                }

                emptyTasks.add(task);
            }
        }

        if(emptyTasks != null && emptyTasks.size() > 0) {
            for(t = 0; t < emptyTasks.size(); ++t) {
                this.tasks.remove(emptyTasks.get(t));
            }
        }

    }
}
