package app.screen3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemProperties;
import app.aidl.ScreenServiceProxy;
import app.im.ImManager;
import app.ipc.DorsazoServerProxy;
import app.screen.ScreenModuleProxy;
import cloud.CloudServer;
import com.dorsazo.data.DispatchVersion;
import com.dorsazo.data.ScreenInfo;
import com.dorsazo.screen.ScreenService;
import com.dorsazo.server.TestServerApp;
import com.dorsazo.server.app.DorsazoServer;
import com.dorsazo.server.monitor.BootedServer;
import java.util.Arrays;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The booted server's screen against the cloud stand-in: remote "start" and "ds_func_config_ch"
 * commands fetch the screen and its config; an unbound screen gets its bind code; the `screen`
 * command, the "screen" module and the legacy IScreenService show what was fetched.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestServerApp.class)
public class ScreenCloudTest {
    private static final String SCREEN = "[{\"screen_id\":7701,\"screen_key\":\"k-7701\",\"screen_name\":\"Lobby\","
            + "\"status\":\"unbind\",\"display\":{\"v_or_h\":\"vertical\",\"reverse_rotate\":0,\"physical_rotate\":1},"
            + "\"owner_shop\":{\"shop_id\":31,\"shop_name\":\"North\"}}]";
    private static final String CONFIG = "{\"last_version\":9,\"config_dict_list\":["
            + "{\"type\":\"hdmi_usb_control\",\"usb_enable\":1}]}";

    private static IBinder bind(Class<? extends Service> service) {
        Service s = Robolectric.buildService(service).create().get();
        return s.onBind(new Intent().setClassName("com.dorsazo.server", service.getName()));
    }

    @Test
    public void remoteCommandsSyncScreenAndConfigAndAppsSeeThem() throws Exception {
        BootedServer.goOnline();
        CloudServer cloud = TestServerApp.cloud;
        cloud.setData("get_screen_info", SCREEN);
        cloud.setData("get_ds_func_config_info", CONFIG);
        cloud.setData("get_bind_verify_code", "{\"verify_code\":\"482913\"}");
        ImManager im = ImManager.getInstance();
        im.mockImMsg("cloud@im.local/cs", "[@ds_control@][[##json##:{\"cmd\":\"start\"}]]");
        im.mockImMsg("cloud@im.local/cs", "[@ds_control@][[##json##:{\"cmd\":\"ds_func_config_ch\"}]]");

        ScreenManager screen = ScreenManager.get();
        BootedServer.await(() -> screen.getScreenInfo() != null && screen.getScreenInfo().id == 7701
                && screen.configInfo != null && screen.configInfo.version == 9, 20_000);
        ScreenInfo info = screen.getScreenInfo();
        assertEquals(ScreenInfo.ORIENTATION_PORTRAIT, info.orientation);
        assertTrue(info.supportRotate && !info.bind);
        assertEquals("ok", screen.getFetchState().getType());
        // unbound: the bind code is fetched and published for the launcher
        BootedServer.await(() -> "482913".equals(SystemProperties.get("persist.sys.inst_code")), 10_000);
        assertEquals("7701", SystemProperties.get("persist.sys.inst_id"));

        String shown = BootedServer.typeLine("screen");
        assertTrue(shown, shown.contains("-------- screen info -------") && shown.contains("id=7701"));

        DorsazoServerProxy server = new DorsazoServerProxy();
        server.binder = bind(DorsazoServer.class);
        ScreenModuleProxy module = new ScreenModuleProxy();
        module.binder = server.getModule("screen");
        assertEquals(7701, module.getScreenInfo().id);
        assertEquals(9, module.getConfigInfo().version);

        ScreenServiceProxy legacy = new ScreenServiceProxy();
        legacy.binder = bind(ScreenService.class);
        assertTrue(legacy.getScreenInfo().contains("\"screen_key\":\"k-7701\""));

        // a dispatched config version is held against the config's own (9), not the screen info's
        int fetches = configFetches(cloud);
        screen.versionListener.onVersionChanged(versions(9));
        TestServerApp.runFor(500);
        assertEquals(fetches, configFetches(cloud));
        screen.versionListener.onVersionChanged(versions(10));
        BootedServer.await(() -> configFetches(cloud) > fetches, 10_000);
        assertTrue(configFetches(cloud) > fetches);
    }

    private static DispatchVersion versions(long config) {
        return new DispatchVersion("", Arrays.asList(new DispatchVersion.Version("get_screen_info", 1),
                new DispatchVersion.Version("get_ds_func_config_info", config)), 0L);
    }

    private static int configFetches(CloudServer cloud) {
        int n = 0;
        for (Map<String, Object> c : cloud.calls()) if ("get_ds_func_config_info".equals(c.get("method"))) n++;
        return n;
    }
}
