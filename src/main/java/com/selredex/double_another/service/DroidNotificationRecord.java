package com.selredex.double_another.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The id and tag under which a plugin's notification is really posted, as DroidNotificationManager
 * hands them out per NotificationKey.
 */
public class DroidNotificationRecord implements Parcelable {
    public static final Parcelable.Creator CREATOR = new DroidNotificationRecordCreator();

    public int id;
    public String tag;

    public DroidNotificationRecord(int id, String tag) {
        this.id = id;
        this.tag = tag;
    }

    DroidNotificationRecord(Parcel source) {
        this.id = source.readInt();
        this.tag = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(tag);
    }
}
