package com.galtator.frameworkplugin.socket;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Handler;

import com.galtator.frameworkplugin.utils.LogUtils;

import java.io.IOException;

/**
 * The plugin's one link to the engine. Without a connection, requests are dropped.
 */
public class PluginClientSocketManager {

    /** The local socket that the engine listens on. */
    public static final String SOCKET_NAME = "galtator_plugin_engine";

    private static PluginSession sSession;

    public static synchronized void connect(Handler handler, String processName) {
        LocalSocket socket = new LocalSocket();
        try {
            socket.connect(new LocalSocketAddress(SOCKET_NAME));
            sSession = new PluginSession(socket, handler);
            LogUtils.d("connected to the engine from " + processName);
        } catch (IOException e) {
            sSession = null;
            CloseUtils.close(socket);
            LogUtils.e("connect from " + processName, e);
        }
    }

    public static synchronized void sendData(PluginRequest request) {
        if (sSession != null) {
            sSession.sendData(request);
        } else {
            LogUtils.d("not connected, request dropped");
        }
    }
}
