// Stand-in for system_server's LocationManagerService: the Android 9 methods that the plug-in
// hooks, as on a device without location providers.
package com.android.server;

import android.app.PendingIntent;
import android.location.IGnssStatusListener;
import android.location.ILocationListener;
import android.location.Location;
import android.location.LocationRequest;

public class LocationManagerService {

    public void requestLocationUpdates(LocationRequest request, ILocationListener listener,
                                       PendingIntent intent, String packageName) {
    }

    public void removeUpdates(ILocationListener listener, PendingIntent intent, String packageName) {
    }

    public Location getLastLocation(LocationRequest request, String packageName) {
        return null;
    }

    public boolean registerGnssStatusCallback(IGnssStatusListener callback, String packageName) {
        return false;
    }

    public void unregisterGnssStatusCallback(IGnssStatusListener callback) {
    }
}
