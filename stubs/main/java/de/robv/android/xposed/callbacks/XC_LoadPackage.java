// Stand-in for the hook framework's XC_LoadPackage, which the host hands in: only the parameter
// object that the loader passes to handleLoadPackage.
package de.robv.android.xposed.callbacks;

public abstract class XC_LoadPackage {

    public static class LoadPackageParam {
    }
}
