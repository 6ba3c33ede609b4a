/*
 * Wraps a list of RunningTaskInfo so it can cross a binder call as one Parcelable. writeToParcel
 * writes the entries as typed parcelables, and the Parcel constructor rebuilds a new list from
 * them through RunningTaskInfo.CREATOR.
 */
package com.selredex.helper.compat;

import android.app.ActivityManager;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * The running-task list that a plugin process sends to the router, which rewrites the entries
 * of the plugin's tasks in place and sends it back.
 */
public class MyRunningTask implements Parcelable {

    /**
     * Holds the caller's list itself, so edits made through getRunningTaskInfos change what is
     * written next.
     */
    private final List<ActivityManager.RunningTaskInfo> runningTaskInfos;

    public MyRunningTask(List<ActivityManager.RunningTaskInfo> runningTaskInfos) {
        this.runningTaskInfos = runningTaskInfos;
    }

    MyRunningTask(Parcel in) {
        runningTaskInfos = in.createTypedArrayList(ActivityManager.RunningTaskInfo.CREATOR);
    }

    public List<ActivityManager.RunningTaskInfo> getRunningTaskInfos() {
        return runningTaskInfos;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null list is written as a marker, and createTypedArrayList reads it back as null.
        dest.writeTypedList(runningTaskInfos);
    }

    public static final Parcelable.Creator<MyRunningTask> CREATOR = new Parcelable.Creator<MyRunningTask>() {
        @Override
        public MyRunningTask createFromParcel(Parcel in) {
            return new MyRunningTask(in);
        }

        @Override
        public MyRunningTask[] newArray(int size) {
            return new MyRunningTask[size];
        }
    };
}
