package com.dorsazo.server.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import app.runtime.AppGlobals;
import app.screen3.ScreenManager;
import com.dorsazo.data.ScreenInfo;
import com.dorsazo.server.R;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import monitor.UrgentManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The urgent screen, in the server process, shows the downloaded urgent image and closes when urgent mode ends. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ActivityUrgentTest {
    @Test
    public void showsTheUrgentImageThenClosesWhenDisabled() throws Exception {
        AppGlobals.setAppContext(RuntimeEnvironment.getApplication());
        ScreenManager screen = ScreenManager.get();
        screen.screenInfo = new ScreenInfo("", "", 1L, "", "", "", "", 0L, ScreenInfo.ORIENTATION_LANDSCAPE, false,
                0L, "", true, 0L, false, false, Collections.emptyList(), 1, 1);
        String url = "http://127.0.0.1/urgent-h.png";
        File image = UrgentManager.Companion.getInstance().fileFor(url);
        image.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        }
        screen.setDebugConfig("default_play", "{\"urgent_play_url_h\":\"" + url + "\"}");
        screen.setDebugConfig("urgent_play_flag", "{\"enable\":1}");
        ShadowLooper.idleMainLooper();

        ActivityUrgent activity = Robolectric.buildActivity(ActivityUrgent.class).setup().get();
        ImageView view = activity.findViewById(R.id.imageView);
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.videoView).getVisibility());
        assertNotNull(((BitmapDrawable) view.getDrawable()).getBitmap());

        screen.setDebugConfig("urgent_play_flag", "{\"enable\":0}");
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }
}
