package com.galtator.frameworkplugin.romex.system;

import android.os.IBinder;
import android.os.Message;
import android.os.VibrationEffect;

import com.galtator.frameworkplugin.socket.PluginClientSocketManager;
import com.galtator.frameworkplugin.socket.PluginRequest;
import com.galtator.frameworkplugin.utils.LogUtils;
import com.galtator.frameworkplugin.utils.PluginConstants;
import com.galtator.frameworkplugin.utils.ReflectUtils;
import com.galtator.frameworkplugin.utils.SystemUtils;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Forwards vibrations requested in system_server over the plugin socket as JSON. Type 0 is a
 * waveform with timings, amplitudes and repeat. Type 1 is a single pulse with amplitude and
 * duration.
 */
public class VibratorHandler implements MessageHandler {

    public static final int PROCESS_TAG = PluginConstants.PLUGIN_ENGINE_SYSTEM_VIBRATOR;

    private int mRomId = 1;

    public VibratorHandler(int romId) {
        this.mRomId = romId;
    }

    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam loadPackageParam) {
        // Enabled unless the sdk.vibrator.event property holds something other than "1".
        if(!isEnableVibratorPenetrate()){
            LogUtils.d("isEnableVibratorPenetrate: false");
            return;
        }

        // Only Android 9 and 7.1 are hooked. On any other version no vibrator hook is installed.
        if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.P) {
            hookV9();
        } else if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.N_MR1) {
            hookV7();
        }
    }

    private void hookV7() {
        // These hooks run before the original method and set no result, so the original vibrate
        // logic still runs after forwarding.
        XposedHelpers.findAndHookMethod("com.android.server.VibratorService"
                , getClass().getClassLoader(), "vibratePattern", int.class, String.class
                , long[].class, int.class, int.class, IBinder.class, new XC_MethodHook() {
                    @Override
                    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
                        super.beforeHookedMethod(param);

                        long[] pattern = (long[]) param.args[2];
                        // repeat is passed through unchanged. In Android, -1 means play once.
                        int repeat = (int) param.args[3];
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("type", 0);
                        jsonObject.put("repeat", repeat);

                        JSONArray timings = new JSONArray();
                        for (int i = 0; i < pattern.length; i++) {
                            timings.put(pattern[i]);
                        }
                        jsonObject.put("timings", timings);

                        // The legacy pattern alternates off and on durations, starting with off.
                        // Even indices therefore get amplitude 0 and odd ones get -1, the default
                        // amplitude. For [0, 100, 50, 200] this gives [0, -1, 0, -1].
                        JSONArray amplitudes = new JSONArray();
                        for (int i = 0; i < pattern.length; i++) {
                            amplitudes.put(i % 2 == 0 ? 0 : -1);
                        }
                        jsonObject.put("amplitudes", amplitudes);

                        sendMsg(jsonObject.toString());
                    }
                });

        XposedHelpers.findAndHookMethod("com.android.server.VibratorService"
                , getClass().getClassLoader(), "vibrate", int.class, String.class
                , long.class, int.class, IBinder.class, new XC_MethodHook() {
                    @Override
                    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
                        super.beforeHookedMethod(param);
                        // The duration arrives boxed as a Long in the args array.
                        long milliseconds = (Long) param.args[2];
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("type", 1);
                        jsonObject.put("amplitude", -1);
                        jsonObject.put("duration", milliseconds);

                        sendMsg(jsonObject.toString());
                    }
                });
        // hasVibrator is forced to true. A failure to hook it is only logged and leaves the
        // vibrate hooks in place.
        try {
            XposedHelpers.findAndHookMethod("com.android.server.VibratorService"
                    , getClass().getClassLoader(), "hasVibrator", new XC_MethodHook() {
                        @Override
                        protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
                            super.beforeHookedMethod(param);
                            param.setResult(true);
                        }
                    });
        } catch (Throwable th) {
            LogUtils.e("hasVibrator", th);
        }
    }

    private void hookV9() {
        XposedHelpers.findAndHookMethod("com.android.server.VibratorService"
                , getClass().getClassLoader(), "vibrate", int.class, String.class
                , VibrationEffect.class, int.class, IBinder.class, new XC_MethodHook() {
                    @Override
                    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
                        super.beforeHookedMethod(param);
                        try {
                            VibrationEffect vibrationEffect = (VibrationEffect) param.args[2];

                            // Waveform and OneShot are nested classes of VibrationEffect. They are
                            // loaded by name and their fields are read through reflection.
                            Class<?> waveformClazz = vibrationEffect.getClass().getClassLoader()
                                    .loadClass("android.os.VibrationEffect$Waveform");
                            Class<?> oneShotClazz = vibrationEffect.getClass().getClassLoader()
                                    .loadClass("android.os.VibrationEffect$OneShot");

                            if (waveformClazz.isInstance(vibrationEffect)) {
                                long[] timings = (long[]) ReflectUtils.getField(waveformClazz
                                        ,vibrationEffect,"mTimings");
                                int[] amplitudes = (int[]) ReflectUtils.getField(waveformClazz
                                        ,vibrationEffect,"mAmplitudes");

                                int repeat = (int) ReflectUtils.getField(waveformClazz
                                        ,vibrationEffect,"mRepeat");

                                // If either array is missing, nothing is forwarded, but the
                                // original call still runs.
                                if (timings == null || amplitudes == null) {
                                    LogUtils.d("vibrate Waveform timing or amplitudes is null");
                                    return;
                                }

                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("type", 0);
                                jsonObject.put("repeat", repeat);

                                JSONArray timingsJAry = new JSONArray();
                                for (int i = 0; i < timings.length; i++) {
                                    timingsJAry.put(timings[i]);
                                }
                                jsonObject.put("timings", timingsJAry);

                                JSONArray amplitudesJAry = new JSONArray();
                                for (int i = 0; i < amplitudes.length; i++) {
                                    amplitudesJAry.put(amplitudes[i]);
                                }
                                jsonObject.put("amplitudes", amplitudesJAry);

                                String jsonStr = jsonObject.toString();
                                sendMsg(jsonStr);

                                LogUtils.d("vibrate Waveform : " + jsonStr);

                            } else if (oneShotClazz.isInstance(vibrationEffect)) {

                                int amplitude = (int) ReflectUtils.getField(oneShotClazz
                                        ,vibrationEffect,"mAmplitude");

                                long duration = (long) ReflectUtils.getField(oneShotClazz
                                        ,vibrationEffect,"mDuration");


                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("type", 1);
                                jsonObject.put("amplitude", amplitude);
                                jsonObject.put("duration", duration);
                                String jsonStr = jsonObject.toString();
                                sendMsg(jsonStr);

                                LogUtils.d("vibrate OneShot : " + jsonStr);
                            } else {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("type", 1);
                                jsonObject.put("amplitude", 50);
                                jsonObject.put("duration", 50);
                                sendMsg(jsonObject.toString());

                                LogUtils.d("vibrate dismiss: " + vibrationEffect);
                            }

                        } catch (Throwable th) {
                            LogUtils.e("vibrate", th);
                        }
                    }
                });
        try {
            XposedHelpers.findAndHookMethod("com.android.server.VibratorService"
                    , getClass().getClassLoader(), "hasVibrator", new XC_MethodHook() {
                        @Override
                        protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
                            super.beforeHookedMethod(param);
                            param.setResult(true);
                        }
                    });
        } catch (Throwable th) {
            LogUtils.e("hasVibrator", th);
        }
        // hasAmplitudeControl is forced to true, so callers see amplitude support and keep their
        // amplitude values.
        try {
            XposedHelpers.findAndHookMethod("com.android.server.VibratorService"
                    , getClass().getClassLoader(), "hasAmplitudeControl", new XC_MethodHook() {
                        @Override
                        protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
                            super.beforeHookedMethod(param);
                            param.setResult(true);
                        }
                    });
        } catch (Throwable th) {
            LogUtils.e("hasAmplitudeControl", th);
        }
    }

    /**
     * Write order must match what the receiver reads: request 15, then 19, the ROM id and the JSON
     * text. Send errors are swallowed.
     */
    public void sendMsg(String msg) {
        try {
            PluginRequest pluginRequest = new PluginRequest(PluginConstants.EX_ROM_REQUEST_TRACE_EVENT);
            pluginRequest.mParcel.writeInt(PluginConstants.TRACE_ROM_VIBRATOR_EVENT);
            pluginRequest.mParcel.writeInt(mRomId);
            pluginRequest.mParcel.writeString(msg);
            LogUtils.d("sendMsgVibrator  str:  " + msg);
            PluginClientSocketManager.sendData(pluginRequest);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    @Override
    public void handlerMsg(Message msg) {

    }

    private static boolean isEnableVibratorPenetrate(){
        String enable = SystemUtils.getSystemProperty("sdk.vibrator.event", "1");
        return "1".equals(enable);
    }
}
