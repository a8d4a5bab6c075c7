// Stand-in for the hook framework's XC_MethodHook, which the host hands in: a callback that runs
// before and after a hooked method, and the parameters of that call.
package de.robv.android.xposed;

import java.lang.reflect.Member;

public abstract class XC_MethodHook {

    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
    }

    protected void afterHookedMethod(MethodHookParam param) throws Throwable {
    }

    public static class MethodHookParam {
        public Member method;
        public Object thisObject;
        public Object[] args;
        private Object result;
        boolean returnEarly;

        public Object getResult() {
            return result;
        }

        /** Set in a before-hook, this skips the hooked method. */
        public void setResult(Object result) {
            this.result = result;
            this.returnEarly = true;
        }
    }
}
