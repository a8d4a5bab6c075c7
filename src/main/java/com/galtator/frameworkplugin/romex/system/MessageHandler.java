package com.galtator.frameworkplugin.romex.system;

import android.os.Message;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

/**
 * One system_server service: it installs its hooks when the plugin loads and handles the socket
 * messages routed to it by msg.what.
 */
public interface MessageHandler {

    void handleLoadPackage(XC_LoadPackage.LoadPackageParam loadPackageParam);

    void handlerMsg(Message msg);
}
