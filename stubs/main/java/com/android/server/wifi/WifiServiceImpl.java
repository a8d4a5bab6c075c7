// Stand-in for system_server's WifiServiceImpl: a Wi-Fi service that has found nothing.
package com.android.server.wifi;

import android.net.wifi.ScanResult;

import java.util.ArrayList;
import java.util.List;

public class WifiServiceImpl {

    public List<ScanResult> getScanResults(String callingPackage) {
        return new ArrayList<>();
    }
}
