package com.selredex.double_another.client;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The result state of a broadcast as its sender had it: BroadcastCenter reads it from the
 * "com.selredex.double_another.broadcast.param" extra, hands it to dynamic receivers and puts it
 * on the stub intent for static ones.
 */
public class PendingResultInfo implements Parcelable {
    public int resultCode;
    public String resultData;
    public Bundle resultExtras;
    public boolean ordered;
    public boolean sticky;
    public int sendingUser;

    public static final Parcelable.Creator<PendingResultInfo> CREATOR = new Parcelable.Creator<PendingResultInfo>() {
        @Override
        public PendingResultInfo createFromParcel(Parcel source) {
            return new PendingResultInfo(source);
        }

        @Override
        public PendingResultInfo[] newArray(int size) {
            return new PendingResultInfo[size];
        }
    };

    public PendingResultInfo() {
    }

    protected PendingResultInfo(Parcel in) {
        resultCode = in.readInt();
        resultData = in.readString();
        resultExtras = in.readBundle(getClass().getClassLoader());
        ordered = in.readInt() != 0;
        sticky = in.readInt() != 0;
        sendingUser = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(resultCode);
        dest.writeString(resultData);
        dest.writeBundle(resultExtras);
        dest.writeInt(ordered ? 1 : 0);
        dest.writeInt(sticky ? 1 : 0);
        dest.writeInt(sendingUser);
    }
}
