package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;
import app.runtime.AppGlobals;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** Remote-key sequences (as the server's screens pass their keys on): up, enter/centre, down opens the settings app. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KeySequenceHandlerTest {
    private static boolean press(int keyCode) {
        KeySequenceHandler h = KeySequenceHandler.INSTANCE;
        boolean handled = h.handleKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        assertFalse("key-up never counts", h.handleKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode)));
        return handled;
    }

    @Test
    public void upEnterDownOpensSettingsOrToastsWhenThereIsNone() {
        Application app = RuntimeEnvironment.getApplication();
        AppGlobals.setAppContext(app);
        KeySequenceHandler.INSTANCE.init();

        // no settings app installed: the failure toast
        assertFalse(press(KeyEvent.KEYCODE_DPAD_UP));
        assertFalse(press(KeyEvent.KEYCODE_ENTER));
        assertTrue(press(KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals("Can't open settings", ShadowToast.getTextOfLatestToast());

        ComponentName lean = new ComponentName("com.dorsazo.leansettings", "com.dorsazo.leansettings.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(lean);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(lean, launcher);

        // more than 2 s between keys starts the sequence over
        assertFalse(press(KeyEvent.KEYCODE_DPAD_UP));
        assertFalse(press(KeyEvent.KEYCODE_DPAD_CENTER));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        assertFalse(press(KeyEvent.KEYCODE_DPAD_DOWN));
        assertNull(shadowOf(app).getNextStartedActivity());

        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        assertFalse(press(KeyEvent.KEYCODE_DPAD_UP));
        assertFalse(press(KeyEvent.KEYCODE_DPAD_CENTER));
        assertTrue(press(KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals(lean, shadowOf(app).getNextStartedActivity().getComponent());
    }
}
