/*
 * Shared integer codes for socket message types, engine services, listener requests and trace
 * events, plus a random id helper.
 */
package com.galtator.frameworkplugin.utils;

import java.util.UUID;

public class PluginConstants {
    public static final String TAG = "exvmosplugin_sample";
    public static final int TYPE_REQUEST_FROM_ROM_QUERRY = 0;
    public static final int TYPE_REQUEST_FROM_ROM_RESPONSE = 1;
    /**
     * DataReceiver compares the first int of each incoming frame against this value.
     */
    public static final int TYPE_RESPONSE_FROM_ENGINE_QUERRY = 3;
    public static final int PLUGIN_ENGINE_SYSTEM_LOCATION = 1;//引擎本地化system_server定位服务
    public static final int PLUGIN_ENGINE_SYSTEM_VIBRATOR = 2;//引擎本地化服务震动
    public static final int PLUGIN_ENGINE_SYSTEM_WIFI = 3;//引擎本地化服务Wifi

    /***************REQUEST FROM ROM*************/
    public static final int TYPE_ADD_LISTENER = 10000;
    /**
     * Listener request codes run from 10000 to 10003, far above the other codes here.
     */
    public static final int TYPE_REMOVE_LISTENER = 10001;
    public static final int TYPE_ADD_GNSS_STATUS_LISTENER = 10002;
    public static final int TYPE_REMOVE_GNSS_STATUS_LISTENER = 10003;

    /***************REQUEST FROM ENGINE*************/
    public static final int EX_ROM_REQUEST_ROM_ID_SIGN = 9;

    /***************Log CATEGORY****************/
    public static final int EX_ROM_REQUEST_TRACE_EVENT = 15;

    public static final int TRACE_ROM_REQUEST_LOCATION_UPDATES = 16;
    public static final int TRACE_ROM_REMOVE_UPDATES = 17;
    public static final int TRACE_ROM_VIBRATOR_EVENT = 19;

    /**
     * Engine request codes 56, 57, 58 and 60. 59 is not defined here.
     */
    public static final int EX_ENGINE_REQUEST_LOCATION = 56;
    public static final int EX_ENGINE_SET_CELL_INFO = 57;
    public static final int EX_ENGINE_SET_WIFI_SCAN_RESULT = 58;
    public static final int EX_ENGINE_SET_GNSS_STATUS = 60;

    /**
     * Removes the four hyphens from a random UUID, leaving 32 hex characters.
     */
    public static String buildUUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
