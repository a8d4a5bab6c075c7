package com.galtator.frameworkplugin.romex.system;

import static org.junit.Assert.assertTrue;

import android.location.LocationRequest;

import com.android.server.LocationManagerService;
import com.swift.sandapi.xposedcompat.XposedCompat;

import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import host.Engine;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the engine stand-in before each test; startPlugin() does what the loader does. */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestBase {

    protected Engine engine;

    @Before
    public void startEngine() throws Exception {
        XposedHelpers.unhookAll();
        XposedCompat.context = RuntimeEnvironment.getApplication();
        engine = new Engine();
    }

    @After
    public void stopEngine() throws Exception {
        engine.close();
    }

    protected static void startPlugin() {
        new SystemServerHandler().handleLoadPackage(new XC_LoadPackage.LoadPackageParam());
    }

    protected static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    protected static Object lastLocation(String provider) {
        return XposedHelpers.callMethod(new LocationManagerService(), "getLastLocation",
                LocationRequest.createFromDeprecatedProvider(provider, 0, 0, false), "test");
    }

    /** The plug-in handles engine messages in order: once this location is in, all before it are. */
    protected void barrier() throws Exception {
        engine.send(1, 56, "{\"provider\":\"barrier\",\"latitude\":1,\"longitude\":2}");
        await(() -> lastLocation("barrier") != null);
    }
}
