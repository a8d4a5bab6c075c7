package com.galtator.frameworkplugin.socket;

import android.os.Parcel;

/**
 * One request to the engine: the request code first, then what the caller writes.
 */
public class PluginRequest {
    public Parcel mParcel;

    public PluginRequest(int requestCode) {
        mParcel = Parcel.obtain();
        mParcel.writeInt(requestCode);
    }
}
