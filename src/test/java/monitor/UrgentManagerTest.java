package monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import app.im.ImManager;
import app.runtime.AppGlobals;
import cloud.CloudServer;
import com.dorsazo.server.TestServerApp;
import com.dorsazo.server.monitor.ActivityUrgent;
import com.dorsazo.server.monitor.BootedServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Urgent mode on the booted server: the cloud's config turns it on (ActivityUrgent is enabled as the
 * launcher and started), the `urgent` command shows it, and the config turns it off again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestServerApp.class)
public class UrgentManagerTest {
    private static final String CHANGED = "{\"cmd\":\"ds_func_config_ch\"}";

    private static boolean started(ShadowApplication shadow, String className) {
        boolean found = false;
        for (Intent i; (i = shadow.getNextStartedActivity()) != null; ) {
            found |= i.getComponent() != null && i.getComponent().getClassName().equals(className);
        }
        return found;
    }

    @Test
    public void configEntersAndLeavesUrgentMode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadow = org.robolectric.Shadows.shadowOf(app);
        ComponentName urgent = new ComponentName(app, ActivityUrgent.class);
        PackageManager pm = app.getPackageManager();
        BootedServer.goOnline();
        // once the stored history is read (db loop, then main loop) the boot's record is there once
        AtomicBoolean read = new AtomicBoolean();
        AppGlobals.getDbScope().post(() -> AppGlobals.getMainScope().post(() -> { read.set(true); return null; }));
        BootedServer.await(read::get, 10_000);
        String boot = BootedServer.typeLine("urgent");
        assertEquals(boot, 1, boot.split("/enter: false", -1).length - 1);
        CloudServer cloud = TestServerApp.cloud;
        cloud.setData("get_ds_func_config_info", "{\"last_version\":2,\"config_dict_list\":[{\"type\":\"urgent_play_flag\",\"enable\":1}]}");
        ImManager.getInstance().mockImMsg("cloud@im.local/cs", "[@ds_control@][[##json##:" + CHANGED + "]]");
        BootedServer.await(() -> pm.getComponentEnabledSetting(urgent) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 20_000);
        BootedServer.await(() -> started(shadow, ActivityUrgent.class.getName()), 5_000);

        String state = BootedServer.typeLine("urgent");
        assertTrue(state, state.contains("Current enabled: true") && state.contains("/enter: true"));

        cloud.setData("get_ds_func_config_info", "{\"last_version\":3,\"config_dict_list\":[{\"type\":\"urgent_play_flag\",\"enable\":0}]}");
        ImManager.getInstance().mockImMsg("cloud@im.local/cs", "[@ds_control@][[##json##:" + CHANGED + "]]");
        BootedServer.await(() -> pm.getComponentEnabledSetting(urgent) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 20_000);
        state = BootedServer.typeLine("urgent");
        assertTrue(state, state.contains("Current enabled: false") && state.contains("/enter: false"));
    }
}
