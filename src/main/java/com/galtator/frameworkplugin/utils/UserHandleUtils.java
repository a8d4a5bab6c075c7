/*
 * Reads user ids and UserHandles through hidden UserHandle methods via ReflectUtils, returning -1
 * or null on failure.
 */
package com.galtator.frameworkplugin.utils;

import android.content.Context;
import android.os.Build;
import android.os.UserHandle;
import android.os.UserManager;

import java.util.List;

public class UserHandleUtils {
    public static int getUserId() {
        return getUserIdForUid(android.os.Process.myUid());
    }

    public static int getUserIdForUid(int uid) {
        Object ret = ReflectUtils.invokeMethod(UserHandle.class, null, "getUserId", new Class[]{int.class},
                new Object[]{uid});
        // -1 means the reflective call failed, not a real user id.
        if (ret != null) {
            return (int) ret;
        }
        return -1;
    }

    public static UserHandle getUserHandleForUserId(int id) {
        UserHandle userHandle = null;
        try {

            // invokeMethod already swallows errors, so failure shows up as a null return.
            userHandle = (UserHandle) ReflectUtils.invokeMethod(UserHandle.class, null, "of", new Class[]{int.class}, new Object[]{id});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userHandle;
    }

    public static List<UserHandle> getUserProfiles(Context context) {
        List<UserHandle> userHandleList = null;
        try {
            UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
            // Below Lollipop this returns null without querying the UserManager.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                userHandleList = userManager.getUserProfiles();
            }
            return userHandleList;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userHandleList;
    }

    /**
     * Returns the userId stored in this UserHandle.
     */
    public static int getUserHandleId(UserHandle userHandle) {
        // Stays -1 when getIdentifier cannot be called or returns null.
        int userHandleId = -1;
        try {
            Object o = ReflectUtils.invokeMethod(UserHandle.class, userHandle, "getIdentifier", null, null);
            if (o != null) {
                userHandleId = (int) o;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userHandleId;
    }
}
