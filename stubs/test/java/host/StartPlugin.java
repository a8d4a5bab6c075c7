// Stand-in for the host's plug-in loader, for a try of the start: it starts the engine stand-in,
// sets XposedCompat.context, creates SystemServerHandler, checks that it is for system_server, calls
// handleLoadPackage and prints what the engine received. Run: mvn -B -q test -Dtest=StartPlugin
package host;

import com.android.framework.plugin.api.ProcessHandler;
import com.galtator.frameworkplugin.romex.system.SystemServerHandler;
import com.galtator.frameworkplugin.utils.PluginConstants;
import com.swift.sandapi.xposedcompat.XposedCompat;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartPlugin {

    @Test
    public void start() throws Exception {
        try (Engine engine = new Engine()) {
            XposedCompat.context = RuntimeEnvironment.getApplication();
            ProcessHandler handler = new SystemServerHandler();
            if (!Arrays.asList(handler.getProcessNames()).contains("system_server")) {
                throw new AssertionError("not a system_server plug-in");
            }
            handler.handleLoadPackage(new XC_LoadPackage.LoadPackageParam());
            Engine.Frame frame = engine.next(PluginConstants.EX_ROM_REQUEST_ROM_ID_SIGN, 5000);
            System.out.println("engine received: " + (frame == null ? "nothing"
                    : "ROM id " + frame.romId + ", process " + frame.text));
        }
    }
}
