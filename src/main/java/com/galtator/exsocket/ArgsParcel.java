package com.galtator.exsocket;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the engine sends with each message: a number that says what it is and its text.
 */
public class ArgsParcel implements Parcelable {
    public int mNum;
    public String mDesc;

    public ArgsParcel(int num, String desc) {
        mNum = num;
        mDesc = desc;
    }

    protected ArgsParcel(Parcel in) {
        mNum = in.readInt();
        mDesc = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mNum);
        dest.writeString(mDesc);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ArgsParcel> CREATOR = new Creator<ArgsParcel>() {
        @Override
        public ArgsParcel createFromParcel(Parcel in) {
            return new ArgsParcel(in);
        }

        @Override
        public ArgsParcel[] newArray(int size) {
            return new ArgsParcel[size];
        }
    };
}
