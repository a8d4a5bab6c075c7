package com.galtator.frameworkplugin.romex.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.VibrationEffect;

import com.android.server.VibratorService;
import com.android.server.wifi.WifiServiceImpl;

import de.robv.android.xposed.XposedHelpers;

import host.Engine;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

public class SystemServerHandlerTest extends PluginTestBase {

    private final VibratorService vibrator = new VibratorService();
    private final WifiServiceImpl wifi = new WifiServiceImpl();

    @Test
    public void startRegistersRomIdWithProcessName() throws Exception {
        ShadowSystemProperties.override("rf.bnum", "1a");
        startPlugin();
        Engine.Frame frame = engine.next(9, 5000);
        assertEquals(26, frame.romId);
        assertEquals("system_server", frame.text);
    }

    @Test
    public void startWithoutEngineStillInstallsHooks() throws Exception {
        engine.close();
        startPlugin();
        assertEquals(true, XposedHelpers.callMethod(vibrator, "hasVibrator"));
    }

    private void assertVibration(String json) throws Exception {
        Engine.Frame frame = engine.next(15, 5000);
        assertEquals(19, frame.category);
        assertEquals(1, frame.romId);
        assertEquals(json, frame.text);
    }

    @Test
    public void vibrationsOnAndroid9ReachEngine() throws Exception {
        startPlugin();
        XposedHelpers.callMethod(vibrator, "vibrate", 1000, "app",
                VibrationEffect.createWaveform(new long[]{0, 100, 50, 200}, new int[]{0, 255, 0, 128}, 1), 0, null);
        assertVibration("{\"type\":0,\"repeat\":1,\"timings\":[0,100,50,200],\"amplitudes\":[0,255,0,128]}");
        XposedHelpers.callMethod(vibrator, "vibrate", 1000, "app", VibrationEffect.createOneShot(300, 128), 0, null);
        assertVibration("{\"type\":1,\"amplitude\":128,\"duration\":300}");
        XposedHelpers.callMethod(vibrator, "vibrate", 1000, "app", VibrationEffect.get(VibrationEffect.EFFECT_CLICK), 0, null);
        assertVibration("{\"type\":1,\"amplitude\":50,\"duration\":50}");
        assertEquals(true, XposedHelpers.callMethod(vibrator, "hasVibrator"));
        assertEquals(true, XposedHelpers.callMethod(vibrator, "hasAmplitudeControl"));
    }

    @Test
    public void vibratorEventPropertyTurnsHooksOff() throws Exception {
        ShadowSystemProperties.override("sdk.vibrator.event", "0");
        startPlugin();
        XposedHelpers.callMethod(vibrator, "vibrate", 1000, "app", VibrationEffect.createOneShot(300, 128), 0, null);
        assertEquals(false, XposedHelpers.callMethod(vibrator, "hasVibrator"));
        assertNull(engine.next(15, 300));
    }

    @Test
    public void vibrationsOnAndroid71ReachEngine() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            startPlugin();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        }
        XposedHelpers.callMethod(vibrator, "vibratePattern", 1000, "app", new long[]{0, 100, 50, 200}, -1, 0, null);
        assertVibration("{\"type\":0,\"repeat\":-1,\"timings\":[0,100,50,200],\"amplitudes\":[0,-1,0,-1]}");
        XposedHelpers.callMethod(vibrator, "vibrate", 1000, "app", 500L, 0, null);
        assertVibration("{\"type\":1,\"amplitude\":-1,\"duration\":500}");
        assertEquals(true, XposedHelpers.callMethod(vibrator, "hasVibrator"));
    }

    @SuppressWarnings("unchecked")
    private List<ScanResult> scanResults(String packageName) {
        return (List<ScanResult>) XposedHelpers.callMethod(wifi, "getScanResults", packageName);
    }

    private static String scan(String ssid, String bssid) {
        return "{\"ssid\":\"" + ssid + "\",\"bssid\":\"" + bssid + "\",\"frequency\":2412,\"level\":-50,"
                + "\"timestamp\":7,\"capabilities\":\"[WPA2-PSK-CCMP][ESS]\"}";
    }

    private static int scanBroadcasts() {
        ShadowApplication application = Shadow.extract(RuntimeEnvironment.getApplication());
        return (int) application.getBroadcastIntents().stream()
                .filter(intent -> "android.net.wifi.SCAN_RESULTS".equals(intent.getAction())).count();
    }

    @Test
    public void wifiScanResultsFromEngineAnswerEveryPackage() throws Exception {
        startPlugin();
        engine.send(3, 58, "[" + scan("Home", "00:11:22:33:44:55") + "," + scan("Cafe", "66:77:88:99:aa:bb") + "]");
        await(() -> scanResults("com.example.one").size() == 2);
        List<ScanResult> results = scanResults("com.example.two");
        assertEquals("Home", results.get(0).SSID);
        assertEquals("Home", String.valueOf(results.get(0).wifiSsid));
        assertEquals("66:77:88:99:aa:bb", results.get(1).BSSID);
        assertEquals(2412, results.get(1).frequency);
        assertEquals(-50, results.get(1).level);
        assertEquals("[WPA2-PSK-CCMP][ESS]", results.get(1).capabilities);
        await(() -> scanBroadcasts() == 1);

        // An entry without bssid drops its whole batch.
        engine.send(3, 58, "[" + scan("Next", "00:00:00:00:00:01") + ",{\"ssid\":\"NoBssid\",\"frequency\":2412,"
                + "\"level\":-50,\"timestamp\":7,\"capabilities\":\"\"}]");
        barrier();
        assertEquals("Home", scanResults("app").get(0).SSID);
        assertEquals(2, scanResults("app").size());

        engine.send(3, 58, "[]");
        await(() -> scanResults("app").isEmpty());
        assertEquals(1, scanBroadcasts());
    }

    @Test
    public void unknownWhatIsDroppedAndLaterFramesArrive() throws Exception {
        startPlugin();
        engine.send(7, 58, "[" + scan("Stray", "00:11:22:33:44:55") + "]");
        engine.send(3, 58, "[" + scan("Home", "00:11:22:33:44:55") + "]");
        await(() -> !scanResults("app").isEmpty());
        assertEquals("Home", scanResults("app").get(0).SSID);
        await(() -> scanBroadcasts() == 1);
        engine.send(3, 58, "[]");
        await(() -> scanResults("app").isEmpty());
        assertEquals(1, scanBroadcasts());
    }
}
