package com.galtator.frameworkplugin.romex.system;

import android.app.PendingIntent;
import android.location.GnssStatus;
import android.location.IGnssStatusListener;
import android.location.ILocationListener;
import android.location.Location;
import android.location.LocationRequest;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.CellInfo;
import android.util.Pair;

import com.galtator.exsocket.ArgsParcel;
import com.galtator.frameworkplugin.socket.PluginClientSocketManager;
import com.galtator.frameworkplugin.socket.PluginRequest;
import com.galtator.frameworkplugin.utils.CellInfoFactory;
import com.galtator.frameworkplugin.utils.LogUtils;
import com.galtator.frameworkplugin.utils.PluginConstants;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Makes LocationManagerService and TelephonyRegistry report the locations, GNSS status and cell
 * info that the engine sends, and tells the engine which listeners are added and removed.
 * Listeners and callbacks are keyed by their binder.
 */
public class LocationManagerHandler implements MessageHandler {

    private final Handler mHandler;

    private int mRomId = 1;

    private final Map<String, Location> locationMap = new ConcurrentHashMap<>();
    private final Map<String, Map<Object, LocationListenerProxy>> listenerProxyMap = new ConcurrentHashMap<>();
    private final Map<Object, Pair<IGnssStatusListener, String>> gnssCallbackMap = new ConcurrentHashMap<>();
    private volatile List<CellInfo> mCellInfo;

    public LocationManagerHandler(int romId, Looper looper) {
        this.mRomId = romId;
        this.mHandler = new Handler(looper);
    }

    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam loadPackageParam) {
        try {
            hookLocationManager();
            hookTelephonyRegistry();
        } catch (Throwable th) {
            LogUtils.e("LocationManagerHandler hook", th);
        }
    }

    @Override
    public void handlerMsg(Message msg) {
        ArgsParcel parcel = (ArgsParcel) msg.obj;
        switch (parcel.mNum) {
            case PluginConstants.EX_ENGINE_REQUEST_LOCATION:
                handlerLocation(parcel);
                break;
            case PluginConstants.EX_ENGINE_SET_CELL_INFO:
                handlerCellInfo(parcel);
                break;
            case PluginConstants.EX_ENGINE_SET_GNSS_STATUS:
                handlerGnssStatus(parcel);
                break;
            default:
                break;
        }
    }

    private void handlerLocation(ArgsParcel parcel) {
        try {
            // provider, latitude and longitude are required; the rest is set where it is given.
            JSONObject json = new JSONObject(parcel.mDesc);
            String provider = json.getString("provider");
            Location location = new Location(provider);
            location.setLatitude(json.getDouble("latitude"));
            location.setLongitude(json.getDouble("longitude"));
            if (json.has("accuracy")) {
                location.setAccuracy((float) json.getDouble("accuracy"));
            }
            if (json.has("altitude")) {
                location.setAltitude(json.getDouble("altitude"));
            }
            if (json.has("speed")) {
                location.setSpeed((float) json.getDouble("speed"));
            }
            if (json.has("bearing")) {
                location.setBearing((float) json.getDouble("bearing"));
            }
            if (json.has("time")) {
                location.setTime(json.getLong("time"));
            }
            locationMap.put(provider, location);
            Map<Object, LocationListenerProxy> proxies = listenerProxyMap.get(provider);
            if (proxies != null) {
                for (LocationListenerProxy proxy : proxies.values()) {
                    proxy.onLocationChanged(location);
                }
            }
        } catch (Exception e) {
            LogUtils.e("handlerLocation", e);
        }
    }

    private void handlerGnssStatus(ArgsParcel parcel) {
        try {
            JSONArray satellites = new JSONArray(parcel.mDesc);
            int count = satellites.length();
            int[] svidWithFlags = new int[count];
            float[] cn0s = new float[count];
            float[] elevations = new float[count];
            float[] azimuths = new float[count];
            float[] carrierFrequencies = new float[count];
            for (int i = 0; i < count; i++) {
                JSONObject satellite = satellites.getJSONObject(i);
                svidWithFlags[i] = (satellite.getInt("svid") << GnssStatus.SVID_SHIFT_WIDTH)
                        | (GnssStatus.CONSTELLATION_GPS << GnssStatus.CONSTELLATION_TYPE_SHIFT_WIDTH)
                        | GnssStatus.GNSS_SV_FLAGS_HAS_CARRIER_FREQUENCY;
                cn0s[i] = (float) satellite.getDouble("cn0");
                elevations[i] = (float) satellite.getDouble("elevation");
                azimuths[i] = (float) satellite.getDouble("azimuth");
                carrierFrequencies[i] = (float) satellite.getDouble("carrierFrequency");
            }
            for (Pair<IGnssStatusListener, String> callback : gnssCallbackMap.values()) {
                try {
                    callback.first.onSvStatusChanged(count, svidWithFlags, cn0s, elevations, azimuths,
                            carrierFrequencies);
                } catch (Exception e) {
                    LogUtils.e("onSvStatusChanged", e);
                }
            }
        } catch (Exception e) {
            LogUtils.e("handlerGnssStatus", e);
        }
    }

    private void handlerCellInfo(ArgsParcel parcel) {
        try {
            JSONArray cells = new JSONArray(parcel.mDesc);
            List<CellInfo> cellInfoList = new ArrayList<>();
            for (int i = 0; i < cells.length(); i++) {
                JSONObject cell = cells.getJSONObject(i);
                CellInfoFactory factory = "lte".equals(cell.getString("type"))
                        ? new CellInfoFactory.CellInfoLteFactory() : new CellInfoFactory.CellInfoGsmFactory();
                cellInfoList.add(factory.createCellInfo(cell.getInt("mcc"), cell.getInt("mnc"),
                        cell.getInt("cid"), cell.getInt("lac"), cell.optInt("pci", Integer.MAX_VALUE)));
            }
            mCellInfo = cellInfoList;
        } catch (Exception e) {
            LogUtils.e("handlerCellInfo", e);
        }
    }

    private void hookLocationManager() {
        String className = "com.android.server.LocationManagerService";
        ClassLoader classLoader = getClass().getClassLoader();
        XposedHelpers.findAndHookMethod(className, classLoader, "requestLocationUpdates", LocationRequest.class,
                ILocationListener.class, PendingIntent.class, String.class, new XC_MethodHook() {
                    @Override
                    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
                        super.beforeHookedMethod(param);
                        try {
                            String provider = ((LocationRequest) param.args[0]).getProvider();
                            ILocationListener listener = (ILocationListener) param.args[1];
                            listenerProxyMap.computeIfAbsent(provider, key -> new ConcurrentHashMap<>())
                                    .put(listener.asBinder(), new LocationListenerProxy(listener, mHandler));
                            String json = listenerJson((String) param.args[3], provider);
                            sendRequest(PluginConstants.TYPE_ADD_LISTENER, json);
                            sendTrace(PluginConstants.TRACE_ROM_REQUEST_LOCATION_UPDATES, json);
                        } catch (Throwable th) {
                            LogUtils.e("requestLocationUpdates", th);
                        }
                    }
                });
        XposedHelpers.findAndHookMethod(className, classLoader, "removeUpdates", ILocationListener.class,
                PendingIntent.class, String.class, new XC_MethodHook() {
                    @Override
                    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
                        super.beforeHookedMethod(param);
                        try {
                            Object binder = ((ILocationListener) param.args[0]).asBinder();
                            for (Map.Entry<String, Map<Object, LocationListenerProxy>> entry
                                    : listenerProxyMap.entrySet()) {
                                if (entry.getValue().remove(binder) != null) {
                                    String json = listenerJson((String) param.args[2], entry.getKey());
                                    sendRequest(PluginConstants.TYPE_REMOVE_LISTENER, json);
                                    sendTrace(PluginConstants.TRACE_ROM_REMOVE_UPDATES, json);
                                }
                            }
                        } catch (Throwable th) {
                            LogUtils.e("removeUpdates", th);
                        }
                    }
                });
        XposedHelpers.findAndHookMethod(className, classLoader, "getLastLocation", LocationRequest.class,
                String.class, new XC_MethodHook() {
                    @Override
                    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
                        super.beforeHookedMethod(param);
                        Location location = locationMap.get(((LocationRequest) param.args[0]).getProvider());
                        if (location != null) {
                            param.setResult(new Location(location));
                        }
                    }
                });
        XposedHelpers.findAndHookMethod(className, classLoader, "registerGnssStatusCallback",
                IGnssStatusListener.class, String.class, new XC_MethodHook() {
                    @Override
                    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
                        super.beforeHookedMethod(param);
                        IGnssStatusListener callback = (IGnssStatusListener) param.args[0];
                        String packageName = (String) param.args[1];
                        gnssCallbackMap.put(callback.asBinder(), Pair.create(callback, packageName));
                        param.setResult(true);
                        sendRequest(PluginConstants.TYPE_ADD_GNSS_STATUS_LISTENER, listenerJson(packageName, null));
                    }
                });
        XposedHelpers.findAndHookMethod(className, classLoader, "unregisterGnssStatusCallback",
                IGnssStatusListener.class, new XC_MethodHook() {
                    @Override
                    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
                        super.beforeHookedMethod(param);
                        Pair<IGnssStatusListener, String> callback =
                                gnssCallbackMap.remove(((IGnssStatusListener) param.args[0]).asBinder());
                        if (callback != null) {
                            sendRequest(PluginConstants.TYPE_REMOVE_GNSS_STATUS_LISTENER,
                                    listenerJson(callback.second, null));
                        }
                    }
                });
    }

    private void hookTelephonyRegistry() {
        // The engine's cells replace whatever the phone reports, so they are what the registry keeps.
        XposedHelpers.findAndHookMethod("com.android.server.TelephonyRegistry", getClass().getClassLoader(),
                "notifyCellInfo", List.class, new XC_MethodHook() {
                    @Override
                    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
                        super.beforeHookedMethod(param);
                        List<CellInfo> cellInfo = mCellInfo;
                        if (cellInfo != null) {
                            param.args[0] = cellInfo;
                        }
                    }
                });
    }

    private static String listenerJson(String packageName, String provider) throws Exception {
        JSONObject json = new JSONObject();
        json.put("package", packageName);
        if (provider != null) {
            json.put("provider", provider);
        }
        return json.toString();
    }

    /** Request, ROM id, JSON text. */
    private void sendRequest(int request, String json) {
        PluginRequest pluginRequest = new PluginRequest(request);
        pluginRequest.mParcel.writeInt(mRomId);
        pluginRequest.mParcel.writeString(json);
        PluginClientSocketManager.sendData(pluginRequest);
    }

    /** Request 15, then the category, the ROM id and the JSON text, as VibratorHandler sends. */
    private void sendTrace(int category, String json) {
        PluginRequest pluginRequest = new PluginRequest(PluginConstants.EX_ROM_REQUEST_TRACE_EVENT);
        pluginRequest.mParcel.writeInt(category);
        pluginRequest.mParcel.writeInt(mRomId);
        pluginRequest.mParcel.writeString(json);
        PluginClientSocketManager.sendData(pluginRequest);
    }
}
