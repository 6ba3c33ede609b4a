package com.selredex.double_another.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcel creator for PendingIntentData. newArray returns the element type, not Object, so typed
 * casts succeed.
 */
final class PendingIntentDataCreator implements Parcelable.Creator {
    
    @Override
    public Object createFromParcel(Parcel source) {
        return new PendingIntentData(source);
    }

    @Override
    public Object[] newArray(int size) {
        return new PendingIntentData[size];
    }
}
