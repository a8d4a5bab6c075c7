// Stand-in for the host's XposedCompat: the host sets context to system_server's context.
package com.swift.sandapi.xposedcompat;

import android.content.Context;

public class XposedCompat {
    public static Context context;
}
