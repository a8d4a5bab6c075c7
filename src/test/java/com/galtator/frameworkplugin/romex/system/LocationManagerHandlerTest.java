package com.galtator.frameworkplugin.romex.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.GnssStatus;
import android.location.IGnssStatusListener;
import android.location.ILocationListener;
import android.location.Location;
import android.location.LocationRequest;
import android.os.Bundle;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;

import com.android.server.LocationManagerService;
import com.android.server.TelephonyRegistry;
import com.galtator.frameworkplugin.utils.ReflectUtils;

import de.robv.android.xposed.XposedHelpers;

import host.Engine;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class LocationManagerHandlerTest extends PluginTestBase {

    private final LocationManagerService locationManager = new LocationManagerService();

    private void assertFrame(Engine.Frame frame, int category, String json) {
        assertEquals(category, frame.category);
        assertEquals(1, frame.romId);
        assertEquals(json, frame.text);
    }

    @Test
    public void locationsReachListenersOfTheirProviderUntilRemoved() throws Exception {
        startPlugin();
        BlockingQueue<Location> received = new LinkedBlockingQueue<>();
        ILocationListener listener = new ILocationListener.Stub() {
            @Override
            public void onLocationChanged(Location location) {
                received.add(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        String json = "{\"package\":\"com.example.maps\",\"provider\":\"gps\"}";
        XposedHelpers.callMethod(locationManager, "requestLocationUpdates",
                LocationRequest.createFromDeprecatedProvider("gps", 0, 0, false), listener, null, "com.example.maps");
        assertFrame(engine.next(10000, 5000), -1, json);
        assertFrame(engine.next(15, 5000), 16, json);

        engine.send(1, 56, "{\"provider\":\"network\",\"latitude\":1,\"longitude\":1}");
        engine.send(1, 56, "{\"provider\":\"gps\",\"latitude\":31.2,\"longitude\":121.5,\"accuracy\":5,\"time\":1000}");
        engine.send(1, 56, "{\"provider\":\"gps\",\"latitude\":31.3,\"longitude\":121.6,\"altitude\":10,\"speed\":2}");
        Location first = received.poll(5, TimeUnit.SECONDS);
        assertEquals(31.2, first.getLatitude(), 0);
        assertEquals(5, first.getAccuracy(), 0);
        assertEquals(1000, first.getTime());
        Location second = received.poll(5, TimeUnit.SECONDS);
        assertEquals(121.6, second.getLongitude(), 0);
        Location last = (Location) lastLocation("gps");
        assertEquals(31.3, last.getLatitude(), 0);
        assertEquals(10, last.getAltitude(), 0);
        assertEquals(2, last.getSpeed(), 0);

        XposedHelpers.callMethod(locationManager, "removeUpdates", listener, null, "com.example.maps");
        assertFrame(engine.next(10001, 5000), -1, json);
        assertFrame(engine.next(15, 5000), 17, json);
        engine.send(1, 56, "{\"provider\":\"gps\",\"latitude\":40,\"longitude\":116}");
        assertNull(received.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void gnssCallbacksGetTheEnginesSatellites() throws Exception {
        startPlugin();
        BlockingQueue<GnssStatus> received = new LinkedBlockingQueue<>();
        IGnssStatusListener callback = new IGnssStatusListener.Stub() {
            @Override
            public void onSvStatusChanged(int svCount, int[] svidWithFlags, float[] cn0s, float[] elevations,
                                          float[] azimuths, float[] carrierFrequencies) {
                received.add((GnssStatus) ReflectUtils.newInstance(GnssStatus.class,
                        new Class[]{int.class, int[].class, float[].class, float[].class, float[].class, float[].class},
                        new Object[]{svCount, svidWithFlags, cn0s, elevations, azimuths, carrierFrequencies}));
            }

            @Override
            public void onGnssStarted() {
            }

            @Override
            public void onGnssStopped() {
            }

            @Override
            public void onFirstFix(int ttff) {
            }

            @Override
            public void onNmeaReceived(long timestamp, String nmea) {
            }
        };
        assertEquals(true, XposedHelpers.callMethod(locationManager, "registerGnssStatusCallback", callback, "com.example.gps"));
        assertFrame(engine.next(10002, 5000), -1, "{\"package\":\"com.example.gps\"}");

        engine.send(1, 60, "[{\"svid\":5,\"cn0\":30.5,\"elevation\":45,\"azimuth\":120,\"carrierFrequency\":1575420000},"
                + "{\"svid\":12,\"cn0\":20,\"elevation\":10,\"azimuth\":300,\"carrierFrequency\":1575420000}]");
        GnssStatus status = received.poll(5, TimeUnit.SECONDS);
        assertEquals(2, status.getSatelliteCount());
        assertEquals(5, status.getSvid(0));
        assertEquals(GnssStatus.CONSTELLATION_GPS, status.getConstellationType(0));
        assertEquals(30.5, status.getCn0DbHz(0), 0);
        assertEquals(45, status.getElevationDegrees(0), 0);
        assertEquals(120, status.getAzimuthDegrees(0), 0);
        assertTrue(status.hasCarrierFrequencyHz(0));
        assertEquals(1575420000, status.getCarrierFrequencyHz(0), 0);
        assertEquals(12, status.getSvid(1));

        XposedHelpers.callMethod(locationManager, "unregisterGnssStatusCallback", callback);
        assertFrame(engine.next(10003, 5000), -1, "{\"package\":\"com.example.gps\"}");
    }

    @Test
    @SuppressWarnings("unchecked")
    public void cellsFromEngineAreWhatTelephonyRegistryKeeps() throws Exception {
        startPlugin();
        TelephonyRegistry registry = new TelephonyRegistry();
        engine.send(1, 57, "[{\"type\":\"lte\",\"mcc\":460,\"mnc\":11,\"cid\":12345,\"lac\":6789,\"pci\":100},"
                + "{\"type\":\"gsm\",\"mcc\":460,\"mnc\":1,\"cid\":4321,\"lac\":99}]");
        await(() -> {
            XposedHelpers.callMethod(registry, "notifyCellInfo", new ArrayList<CellInfo>());
            return !((List<CellInfo>) ReflectUtils.getField(TelephonyRegistry.class, registry, "mCellInfo")).isEmpty();
        });
        List<CellInfo> kept = (List<CellInfo>) ReflectUtils.getField(TelephonyRegistry.class, registry, "mCellInfo");
        assertEquals(2, kept.size());
        assertEquals(12345, ((CellInfoLte) kept.get(0)).getCellIdentity().getCi());
        assertEquals(100, ((CellInfoLte) kept.get(0)).getCellIdentity().getPci());
        assertEquals(4321, ((CellInfoGsm) kept.get(1)).getCellIdentity().getCid());
        assertEquals(99, ((CellInfoGsm) kept.get(1)).getCellIdentity().getLac());
    }

    @Test
    public void locationWithoutLatitudeChangesNothing() throws Exception {
        startPlugin();
        engine.send(1, 56, "{\"provider\":\"gps\",\"longitude\":121.5}");
        barrier();
        assertNull(lastLocation("gps"));
    }
}
