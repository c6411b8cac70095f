package monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import app.binding.ParcelDecoder;
import com.dorsazo.server.R;
import com.dorsazo.server.TestServerApp;
import com.dorsazo.server.monitor.ActivityError;
import com.dorsazo.server.monitor.BootedServer;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Monitors the booted server starts: the heap monitor (WebViewCleaner) deletes WebView's
 * BrowserMetrics left from before; the exception monitor (MacChangeErrorModule) hears the wifi MAC
 * fetcher's change and puts the error screen on with code 18603.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MonitorsAtStartTest.WebViewLeftoversApp.class)
public class MonitorsAtStartTest {
    /** The server, started where WebView left its metrics. */
    public static class WebViewLeftoversApp extends TestServerApp {
        static File metrics;

        @Override
        public void onCreate() {
            metrics = new File(getFilesDir().getParent(), "app_webview/BrowserMetrics");
            assertTrue(new File(metrics, "sub").mkdirs());
            try {
                assertTrue(new File(metrics, "sub/BrowserMetrics-1.pma").createNewFile());
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            super.onCreate();
        }
    }

    @Test
    public void webViewMetricsClearedAndMacChangeShowsTheErrorScreen() throws Exception {
        BootedServer.await(() -> !WebViewLeftoversApp.metrics.exists(), 10_000);
        assertTrue(WebViewLeftoversApp.metrics.getParentFile().isDirectory());

        ParcelDecoder.getServiceRegistry().macChangeListener.onMacChanged();
        TestServerApp.runFor(100);
        ActivityError error = Robolectric.buildActivity(ActivityError.class).setup().get();
        TestServerApp.runFor(100);
        assertFalse(error.isFinishing());
        assertEquals("ErrorCode: 18603", ((TextView) error.findViewById(R.id.error_code)).getText().toString());
    }
}
