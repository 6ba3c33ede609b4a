package com.selredex.double_another.service;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a plugin process registered for one of its PendingIntents (IntentSender): the intents, the
 * resolved type and the virtual uid that created it. ProcessRegistry keeps one per sender token.
 */
public class PendingIntentData implements Parcelable {
    public static final Parcelable.Creator CREATOR = new PendingIntentDataCreator();

    public Intent[] intents;
    public String resolvedType;
    public int vuid;

    public PendingIntentData(Intent[] intents, String resolvedType, int vuid) {
        this.intents = intents;
        this.resolvedType = resolvedType;
        this.vuid = vuid;
    }

    PendingIntentData(Parcel source) {
        this.intents = source.createTypedArray(Intent.CREATOR);
        this.resolvedType = source.readString();
        this.vuid = source.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedArray(intents, flags);
        dest.writeString(resolvedType);
        dest.writeInt(vuid);
    }
}
