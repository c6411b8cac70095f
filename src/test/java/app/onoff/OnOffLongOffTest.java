package app.onoff;

import static org.junit.Assert.assertEquals;

import com.dorsazo.server.TestServerApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** A long off range on the booted server (its own run: the manager outlives a test's app). */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestServerApp.class)
public class OnOffLongOffTest {
    /** An off range of two days is a long-time-off: the count-down screen gives 300 s, not 60. */
    @Test
    public void longOffRangeCountsDownFiveMinutes() throws Exception {
        ShadowLooper.idleMainLooper();
        assertEquals(300, OnOffPowerOffTest.offRangeUntil(2 * 86_400_000L).getIntExtra("count-down-seconds", 0));
    }
}
