// Stand-in for system_server's VibratorService: the Android 9 and 7.1 methods that the plug-in
// hooks, as on a device without a vibrator.
package com.android.server;

import android.os.IBinder;
import android.os.VibrationEffect;

public class VibratorService {

    public void vibrate(int uid, String opPkg, VibrationEffect effect, int usageHint, IBinder token) {
    }

    public void vibratePattern(int uid, String packageName, long[] pattern, int repeat, int usageHint,
                               IBinder token) {
    }

    public void vibrate(int uid, String opPkg, long milliseconds, int usageHint, IBinder token) {
    }

    public boolean hasVibrator() {
        return false;
    }

    public boolean hasAmplitudeControl() {
        return false;
    }
}
