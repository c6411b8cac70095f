package monitor;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import app.im.ImManager;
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
