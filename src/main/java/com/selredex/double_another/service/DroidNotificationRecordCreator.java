/*
 * Parcelable.Creator that rebuilds DroidNotificationRecord objects from a Parcel and makes arrays
 * of them; the two Object-typed interface methods hand off to the typed helpers, so both paths
 * give the same result.
 */
package com.selredex.double_another.service;

import android.os.Parcel;
import android.os.Parcelable;

final class DroidNotificationRecordCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel source) {
        return readRecord(source);
    }

    @Override
    public Object[] newArray(int size) {
        return newRecordArray(size);
    }

    public DroidNotificationRecord readRecord(Parcel source) {
        return new DroidNotificationRecord(source);
    }

    public DroidNotificationRecord[] newRecordArray(int size) {
        return new DroidNotificationRecord[size];
    }
}
