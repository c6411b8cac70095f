package app.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemProperties;
import app.core.PendingInstall;
import app.core.ServerState;
import app.im.ImSessionTest;
import app.pkg3.EnvSwitchManager;
import cloud.CloudServer;
import com.dorsazo.data.InputDevice;
import com.dorsazo.server.TestServerApp;
import java.util.Map;
import nfc.NfcModule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

/**
 * Remote commands the cloud pushes over the real chat session of the booted server, each checked
 * by its work: the API call it makes, the state it changes or the reply it sends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestServerApp.class)
public class RemoteCommandsTest {
    private CloudServer cloud;
    private String user;

    private int count(String method) {
        int n = 0;
        for (Map<String, Object> c : cloud.calls()) if (method.equals(c.get("method"))) n++;
        return n;
    }

    private void push(String json) {
        assertTrue(json, cloud.pushCommand(user, json));
    }

    @Test(timeout = 120_000)
    public void pushedCommandsDoTheirWork() throws Exception {
        ImSessionTest.loggedIn();
        cloud = TestServerApp.cloud;
        user = ImSessionTest.user();

        // package checks, screen shot, and (last: the boot's own release checks are over by then)
        // the dispatch reload: each makes its API call
        String[][] calls = {{"do_upgrade", "get_screen_white_apps"}, {"device_appupt", "chk_apk_update"},
                {"do_rom_upgrade", "chk_rom_update"}, {"screen_snap", "screen_snap"},
                {"screen_power_tm_changed", "get_screen_info"}, {"start", "get_screen_info"}, {"stop", "get_screen_info"},
                {"bind_switch", "get_screen_info"}, {"ds_func_config_ch", "get_ds_func_config_info"},
                {"chk_ds_release_version", "chk_ds_release_version"}};
        assertTrue(ImSessionTest.await(() -> count("chk_ds_release_version") >= 2, 15_000));
        for (String[] c : calls) {
            int before = count(c[1]);
            push("{\"cmd\":\"" + c[0] + "\"}");
            assertTrue(c[0], ImSessionTest.await(() -> count(c[1]) > before, 10_000));
        }
        assertTrue("the shot is uploaded", count("file/upload_photo") > 0);
        java.awt.image.BufferedImage photo = javax.imageio.ImageIO.read(cloud.uploads().stream().filter(f -> f.getName().endsWith(".jpg")).findFirst().get());
        assertEquals("the screen as screencap (stubs/bin) gives it", "64x36", photo.getWidth() + "x" + photo.getHeight());
        // the dispatch reload also on the chk_rl_v marker of any command
        int checks = count("chk_ds_release_version");
        push("{\"cmd\":\"none\",\"chk_rl_v\":1}");
        assertTrue(ImSessionTest.await(() -> count("chk_ds_release_version") > checks, 10_000));

        // cs_recorded records the screen (through the x264 stand-in) and uploads the video; a
        // second request while it runs is dropped (had it been kept, it would wait for cs-9)
        push("{\"cmd\":\"cs_recorded\",\"duration\":1}");
        PendingInstall recorder = ServerState.pendingInstall;
        assertTrue(ImSessionTest.await(() -> recorder.task != null, 10_000));
        push("{\"cmd\":\"cs_recorded\",\"cs_id\":\"cs-9\"}");
        assertTrue(ImSessionTest.await(() -> count("file/upload_video") == 1 && recorder.task == null, 30_000));
        byte[] video = java.nio.file.Files.readAllBytes(cloud.uploads().stream().filter(f -> f.getName().endsWith(".mp4")).findFirst().get().toPath());
        assertEquals("an H.264 IDR slice", "0 0 0 1 101", video[0] + " " + video[1] + " " + video[2] + " " + video[3] + " " + video[4]);

        // hulu_debug_pkg: the package state goes back to the sender through the session
        push("{\"cmd\":\"hulu_debug_pkg\"}");
        assertTrue(ImSessionTest.await(() -> cloud.chatReceived().stream().anyMatch(m ->
                ((String) m.get("body")).startsWith("PkgManager inited: true")
                        && m.get("to").equals("cloud@" + cloud.xmppDomain())), 10_000));

        // screen_attr_changed applies volume, USB and sound
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        push("{\"cmd\":\"screen_attr_changed\",\"args\":{\"curr_volume\":40,\"usb_enable\":0,\"sound_enable\":0}}");
        assertTrue(ImSessionTest.await(() -> audio.isStreamMute(AudioManager.STREAM_MUSIC), 10_000));
        assertEquals(40 * max / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("0", SystemProperties.get("persist.sys.usb.enable"));

        // vs_index_debug shows the number through the step-by-step service
        push("{\"cmd\":\"vs_index_debug\",\"index\":7}");
        ShadowApplication shadowApp = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        Intent[] shown = new Intent[1];
        assertTrue(ImSessionTest.await(() -> {
            for (Intent i; (i = shadowApp.getNextStartedService()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().endsWith("ShowNumberService")) shown[0] = i;
            }
            return shown[0] != null;
        }, 10_000));
        assertEquals(7, shown[0].getIntExtra("number", 0));

        // do_env_switch to another env starts the switch to it
        EnvSwitchManager envs = EnvSwitchManager.Companion.getInstance();
        push("{\"cmd\":\"do_env_switch\",\"env\":\"gray\"}");
        assertTrue(ImSessionTest.await(() -> "gray".equals(envs.env), 10_000));

        // add_input_device (a plain JSON message) is kept by the NFC module
        assertTrue(cloud.pushMessage(user, "{\"cmd\":\"add_input_device\",\"device\":{\"vendorId\":4660,\"productId\":22136,\"deviceType\":\"nfc\"}}"));
        long key = (4660L << 32) | 22136L;
        assertTrue(ImSessionTest.await(() -> NfcModule.getInstance().getDevices().get(key) != null, 10_000));
        assertEquals(new InputDevice(4660, 22136, 0, 0, "nfc", java.util.List.of()), NfcModule.getInstance().getDevices().get(key));
    }
}
