package app.console;

import static example.ExampleApp.offMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import com.dorsazo.api.SystemApi;
import com.dorsazo.open_module.DorsazoApiBroker;
import com.dorsazo.server.TestServerApp;
import com.dorsazo.server.monitor.BootedServer;
import example.ExampleApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

/**
 * Picture control for other apps (the open API's system module): on a listed Amlogic model
 * (Dorsazo_T963: droidlogic SystemControlManager) a setting set is read back; elsewhere setting fails and
 * reading gives -1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestServerApp.class)
public class PictureControlTest {
    @Test
    public void settingsSetAreReadBackOnListedModels() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ExampleApp.installServer(app);
        BootedServer.typeLine("openapi allow " + app.getPackageName());
        DorsazoApiBroker broker = new DorsazoApiBroker();
        assertTrue(broker.init(app));
        BootedServer.await(() -> broker.getApiBinder("system", 0) != null, 10_000);
        SystemApi system = broker.getApi("system");

        ShadowBuild.setModel("Other_Box");
        assertFalse(offMain(() -> system.setSystemControl("con", 70)));
        assertEquals(-1, (int) offMain(() -> system.getSystemControl("con")));
        ShadowBuild.setModel("Dorsazo_T963");
        assertTrue(offMain(() -> system.setSystemControl("con", 70) && system.setSystemControl("hue", 45)));
        assertEquals(70, (int) offMain(() -> system.getSystemControl("contrast")));
        assertEquals(45, (int) offMain(() -> system.getSystemControl("hue")));
    }
}
