package com.galtator.frameworkplugin.romex.system;

import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.SparseArray;

import com.android.framework.plugin.api.ProcessHandler;
import com.galtator.frameworkplugin.socket.PluginClientSocketManager;
import com.galtator.frameworkplugin.socket.PluginRequest;
import com.galtator.frameworkplugin.utils.LogUtils;
import com.galtator.frameworkplugin.utils.PluginConstants;
import com.galtator.frameworkplugin.utils.SystemUtils;

import de.robv.android.xposed.callbacks.XC_InitPackageResources;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.util.HashMap;
import java.util.Map;

/**
 * Xposed entry for system_server. It opens the plugin socket, loads each MessageHandler, and then
 * routes socket messages to them by msg.what.
 */
public class SystemServerHandler extends ProcessHandler {

    public static final String processName = "system_server";
    private HandlerThread mHandlerThread;
    private Handler mHandler;

    private int mRomId = 1;

    private Map<String, Location> locationMap = new HashMap<>();
    private Map<String, Map<Object, LocationListenerProxy>> listenerProxyMap = new HashMap<>();

    private final SparseArray<MessageHandler> mMessageHandlerMap = new SparseArray<>();
    @Override
    public String[] getProcessNames() {
        return new String[] {processName};
    }

    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam loadPackageParam) {
        try {
            // connectSocket must run first. It creates the handler thread whose looper the
            // location handler needs, and it sets mRomId, which each handler copies when
            // constructed. The lock holds socket messages back until every handler is registered.
            synchronized (mMessageHandlerMap) {
                connectSocket();
                initMessageHandle(loadPackageParam);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initMessageHandle(XC_LoadPackage.LoadPackageParam loadPackageParam) {
        mMessageHandlerMap.put(VibratorHandler.PROCESS_TAG,new VibratorHandler(mRomId));
        // Key 1 is the msg.what that socket messages use to reach the location handler.
        mMessageHandlerMap.put(PluginConstants.PLUGIN_ENGINE_SYSTEM_LOCATION,new LocationManagerHandler(mRomId,mHandlerThread.getLooper()));
        mMessageHandlerMap.put(WifiServiceHandler.PROCESS_TAG,new WifiServiceHandler(mRomId));

        for (int i = 0; i < mMessageHandlerMap.size(); i++) {
            mMessageHandlerMap.valueAt(i).handleLoadPackage(loadPackageParam);
        }
    }

    private void connectSocket(){
        mHandlerThread = new HandlerThread("plugin_client_handler");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper(), callback);

        // The property is parsed as hex, so "01" gives 1 and "1a" gives 26. If it does not parse,
        // mRomId stays 1.
        String rfAndroidNum = SystemUtils.getSystemProperty("rf.bnum", "01");
        try {
            mRomId = Integer.parseInt(rfAndroidNum, 16);
        } catch (Exception e) {
            e.printStackTrace();
        }
        PluginClientSocketManager.connect(mHandler, processName);
        sendRomId();
    }

    private void sendRomId(){
        PluginRequest pluginRequest = new PluginRequest(PluginConstants.EX_ROM_REQUEST_ROM_ID_SIGN);
        pluginRequest.mParcel.writeInt(mRomId);
        pluginRequest.mParcel.writeString(processName);
        PluginClientSocketManager.sendData(pluginRequest);
    }

    private Handler.Callback callback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // client 发过来的消息 分发给具体的Handler处理
            MessageHandler messageHandler;
            synchronized (mMessageHandlerMap) {
                messageHandler = mMessageHandlerMap.get(msg.what);
            }
            if(messageHandler!=null){
                messageHandler.handlerMsg(msg);
            }else {
                LogUtils.d("get MessageHandler is null");
            }
            return true;
        }
    };

    @Override
    public void handleInitPackageResources(String pkg, XC_InitPackageResources.InitPackageResourcesParam param) {

    }
}
