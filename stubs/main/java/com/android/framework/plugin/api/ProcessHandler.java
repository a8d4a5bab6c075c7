// Stand-in for the plug-in loader's API: the loader creates a ProcessHandler and, in each process
// that getProcessNames() names, calls handleLoadPackage.
package com.android.framework.plugin.api;

import de.robv.android.xposed.callbacks.XC_InitPackageResources;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

public abstract class ProcessHandler {

    public abstract String[] getProcessNames();

    public abstract void handleLoadPackage(XC_LoadPackage.LoadPackageParam loadPackageParam);

    public abstract void handleInitPackageResources(String pkg,
            XC_InitPackageResources.InitPackageResourcesParam param);
}
