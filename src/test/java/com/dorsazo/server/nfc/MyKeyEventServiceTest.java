package com.dorsazo.server.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.KeyEvent;
import app.im.ImManager;
import app.screen3.ScreenManager;
import cloud.CloudServer;
import com.dorsazo.server.TestServerApp;
import com.dorsazo.server.monitor.BootedServer;
import nfc.NfcModule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowInputEvent;

/**
 * The keyboard-wedge (NFC reader) trigger on the booted server: a device added by the remote
 * add_input_device command types a key; at its end key the key goes to the cloud for the current
 * screen and to the apps by broadcast. Keys of other devices are left alone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestServerApp.class)
public class MyKeyEventServiceTest {
    private static KeyEvent key(InputDevice device, int code) {
        KeyEvent e = new KeyEvent(KeyEvent.ACTION_DOWN, code);
        ((ShadowInputEvent) Shadow.extract(e)).setDevice(device);
        return e;
    }

    private static InputDevice device(int vendor, int product) {
        InputDevice d = ShadowInputDevice.makeInputDeviceNamed("wedge");
        ((ShadowInputDevice) Shadow.extract(d)).setVendorId(vendor);
        ((ShadowInputDevice) Shadow.extract(d)).setProductId(product);
        return d;
    }

    @Test
    public void wedgeKeyIsSentForTheScreenAndBroadcast() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the accessibility service is on when the module starts
        Settings.Secure.putString(app.getContentResolver(), "enabled_accessibility_services",
                "com.dorsazo.server/com.dorsazo.server.nfc.MyKeyEventService");
        Settings.Secure.putString(app.getContentResolver(), "accessibility_enabled", "1");
        BootedServer.goOnline();
        CloudServer cloud = TestServerApp.cloud;
        cloud.setData("get_screen_info", "[{\"screen_id\":88,\"screen_key\":\"k88\",\"status\":\"bind\"}]");
        ScreenManager.get().requestScreenInfo("test");
        BootedServer.await(() -> ScreenManager.get().getScreenInfo() != null && ScreenManager.get().getScreenInfo().id == 88, 20_000);
        BootedServer.await(() -> NfcModule.Companion.getInstance().getEnabled(), 10_000);

        ImManager.getInstance().mockImMsg("cloud@im.local/cs",
                "{\"cmd\":\"add_input_device\",\"device\":{\"vendorId\":4660,\"productId\":22136,\"endKeycode\":66,\"deviceType\":\"nfc\"}}");
        BootedServer.await(() -> NfcModule.Companion.getInstance().getDevices().size() == 1, 5_000);

        MyKeyEventService service = Robolectric.setupService(MyKeyEventService.class);
        assertFalse("another keyboard", service.onKeyEvent(key(device(1, 2), KeyEvent.KEYCODE_1)));
        InputDevice wedge = device(4660, 22136);
        for (int code : new int[] {KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_ENTER}) {
            assertTrue(service.onKeyEvent(key(wedge, code)));
        }
        BootedServer.await(() -> cloud.calls().stream().anyMatch(c -> "send_commercials_trigger".equals(c.get("method"))
                && String.valueOf(c.get("params")).equals("{trigger_nfc_key=407, screen_id=88}")), 10_000);

        Intent sent = null;
        for (Intent i : org.robolectric.Shadows.shadowOf(app).getBroadcastIntents()) {
            if ("action.inputevent.askeyboard".equals(i.getAction())) sent = i;
        }
        assertEquals("407", sent.getStringExtra("content"));
        assertEquals("nfc", sent.getStringExtra("device_type"));
    }
}
