package app.dispatch;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import app.bridge.MessageListener;
import app.im.ImManager;
import app.runtime.AppGlobals;
import app.screen3.ScreenManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** A control message handed to ImManager's listeners reaches CommandRouter and its handler. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommandRouterTest {
    private static final String FROM = "cloud@im.local/cs";
    private final List<String> passedOn = new ArrayList<>();
    private AudioManager audio;
    private ImManager im;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        AppGlobals.setAppContext(app);
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        im = ImManager.getInstance();
        // as ScreenManager.init registers it
        im.addMessageListener(new CommandRouter(ScreenManager.getInstance(), 5));
        im.addStateListener(new MessageListener() {
            @Override public void onStateChanged(int state) {}
            @Override public void onNewMsg(String userId, String content) { passedOn.add(content); }
        });
    }

    private void receive(String msg) {
        im.mockImMsg(FROM, msg);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void changeVolumeSetsMusicVolume() {
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        receive("[@ds_control@][[##json##:{\"cmd\":\"change_volume\",\"volume\":60}]]");
        assertEquals(60 * max / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("a consumed command is not passed on", 0, passedOn.size());
        // no volume field: falls back to 50
        receive("[@ds_control@][[##json##:{\"cmd\":\"change_volume\"}]]");
        assertEquals(50 * max / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void unknownCmdAndMalformedPayloadAreNotConsumed() {
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        String unknown = "[@ds_control@][[##json##:{\"cmd\":\"no_such_cmd\",\"volume\":90}]]";
        String malformed = "[@ds_control@][[##json##:{\"cmd\":\"change_volume\",\"volume\":90]]";
        String plain = "{\"cmd\":\"change_volume\",\"volume\":90}";
        receive(unknown);
        receive(malformed);
        receive(plain);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // not consumed by the router: the state listeners get them as plain messages
        assertEquals(List.of(unknown, malformed, plain), passedOn);
    }
}
