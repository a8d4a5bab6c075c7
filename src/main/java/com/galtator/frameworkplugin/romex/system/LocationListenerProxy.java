package com.galtator.frameworkplugin.romex.system;

import android.location.ILocationListener;
import android.location.Location;
import android.os.Handler;
import android.os.RemoteException;

import com.galtator.frameworkplugin.utils.LogUtils;

/**
 * Hands the engine's locations to one listener of a provider, on the handler's looper.
 */
public class LocationListenerProxy {

    private final ILocationListener mListener;
    private final Handler mHandler;

    public LocationListenerProxy(ILocationListener listener, Handler handler) {
        mListener = listener;
        mHandler = handler;
    }

    public void onLocationChanged(Location location) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    mListener.onLocationChanged(new Location(location));
                } catch (RemoteException e) {
                    LogUtils.e("onLocationChanged", e);
                }
            }
        });
    }
}
