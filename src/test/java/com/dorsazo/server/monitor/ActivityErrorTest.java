package com.dorsazo.server.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import app.runtime.AppGlobals;
import app.screen3.ScreenManager;
import org.robolectric.shadows.ShadowLooper;
import com.dorsazo.data.ConfigInfo;
import com.dorsazo.server.R;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The error screen opened on the screen config's error_show_info shows its code, and closes when it is disabled. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ActivityErrorTest {
    private static ConfigInfo config(long version, String errorShowInfo) {
        return new ConfigInfo(version, Collections.singletonMap("error_show_info", errorShowInfo));
    }

    @Test
    public void showsTheCodeThenClosesWhenDisabled() {
        AppGlobals.setAppContext(RuntimeEnvironment.getApplication());
        ScreenManager screen = ScreenManager.get();

        ScreenManager.onConfigInfoReceived(screen, config(1, "{\"enable\":1,\"code\":1002,\"msg\":\"mac changed\"}"), null);
        ShadowLooper.idleMainLooper();
        ActivityError activity = Robolectric.buildActivity(ActivityError.class).setup().get();
        assertEquals("ErrorCode: 1002", ((TextView) activity.findViewById(R.id.error_code)).getText().toString());
        assertFalse(activity.isFinishing());

        ScreenManager.onConfigInfoReceived(screen, config(2, "{\"enable\":0}"), null);
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }
}
