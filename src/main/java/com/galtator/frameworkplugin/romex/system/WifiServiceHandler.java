package com.galtator.frameworkplugin.romex.system;

import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiSsid;
import android.os.Message;

import com.swift.sandapi.xposedcompat.XposedCompat;
import com.galtator.exsocket.ArgsParcel;
import com.galtator.frameworkplugin.utils.LogUtils;
import com.galtator.frameworkplugin.utils.PluginConstants;
import com.galtator.frameworkplugin.utils.ReflectUtils;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Replaces the results of WifiServiceImpl.getScanResults with scan results received over the
 * plugin socket.
 */
public class WifiServiceHandler implements MessageHandler {

    public static final int PROCESS_TAG = PluginConstants.PLUGIN_ENGINE_SYSTEM_WIFI;

    private volatile List<ScanResult> mScanResults;

    private int mRomId = 1;

    public WifiServiceHandler(int romId) {
        this.mRomId = romId;
    }

    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam loadPackageParam) {
        try {
            hookWifiManager();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handlerMsg(Message msg) {
        // Only message number 58 carries scan results. Other numbers are ignored.
        switch (((ArgsParcel) msg.obj).mNum) {
            case PluginConstants.EX_ENGINE_SET_WIFI_SCAN_RESULT:
                handlerWifiScanResult((ArgsParcel) msg.obj);
                break;
            default:
                break;
        }
    }

    private void handlerWifiScanResult(ArgsParcel parcel) {
        try {
            // Each entry needs ssid, bssid, frequency, level, timestamp and capabilities. A
            // missing key throws, the whole batch is dropped, and the previous results stay in
            // place.
            JSONArray jsonArray = new JSONArray(parcel.mDesc);
            int count = jsonArray.length();
            List<ScanResult> scanResultList = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                ScanResult scanResult = (ScanResult) ReflectUtils.newInstance(ScanResult.class,null,null);
                scanResult.SSID = jsonObject.getString("ssid");

                // wifiSsid is filled from the UTF-8 bytes of the SSID, so both SSID fields agree.
                ReflectUtils.setField(ScanResult.class, scanResult, "wifiSsid"
                        , WifiSsid.createFromByteArray(scanResult.SSID.getBytes(StandardCharsets.UTF_8)));

                scanResult.BSSID = jsonObject.getString("bssid");
                // centerFreq0 and flags are read only when centerFreq1 is present, and then all
                // three are required.
                if (jsonObject.has("centerFreq1")) {
                    scanResult.centerFreq1 = jsonObject.getInt("centerFreq1");
                    scanResult.centerFreq0 = jsonObject.getInt("centerFreq0");
                    long flags = jsonObject.getLong("flags");
                    ReflectUtils.setField(ScanResult.class, scanResult, "flags", flags);
                }
                scanResult.frequency = jsonObject.getInt("frequency");
                scanResult.level = jsonObject.getInt("level");
                scanResult.timestamp = jsonObject.getLong("timestamp");
                scanResult.capabilities = jsonObject.getString("capabilities");
                scanResultList.add(scanResult);
                LogUtils.d("handlerWifiScanResult: " + scanResult);
            }
            // The list is complete before it is assigned, so the hook never sees a half-filled
            // list. An empty array clears the injected results and sends no broadcast.
            this.mScanResults = scanResultList;
            if (scanResultList.size() > 0) { //发出广播
                Intent intent = new Intent();
                intent.setAction("android.net.wifi.SCAN_RESULTS");
                XposedCompat.context.sendBroadcast(intent);
            }
        } catch (Exception e) {
            LogUtils.e("handlerWifiScanResult", e);
        }
    }

    private void hookWifiManager() throws ClassNotFoundException {
        XposedHelpers.findAndHookMethod("com.android.server.wifi.WifiServiceImpl"
                , getClass().getClassLoader(), "getScanResults", String.class
                , new XC_MethodHook() {
                    @Override
                    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
                        super.beforeHookedMethod(param);
                        final String pkgName = (String) param.args[0];
                        LogUtils.d("getScanResults pkg: " + pkgName);
                        List<ScanResult> scanResultList = mScanResults;
                        // Every caller gets the same injected list whatever its package. With no
                        // stored results, the real method runs.
                        if (scanResultList != null && scanResultList.size() > 0) {
                            param.setResult(scanResultList);
                            LogUtils.d("getScanResults hook suc pkg: " + pkgName);
                        }
                    }
                });
    }
}
