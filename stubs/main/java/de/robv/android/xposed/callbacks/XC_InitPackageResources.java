// Stand-in for the hook framework's XC_InitPackageResources, which the host hands in: only the
// parameter object that the loader passes to handleInitPackageResources.
package de.robv.android.xposed.callbacks;

public abstract class XC_InitPackageResources {

    public static class InitPackageResourcesParam {
    }
}
