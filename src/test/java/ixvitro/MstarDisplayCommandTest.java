package ixvitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorsazo.server.TestServerApp;
import com.dorsazo.server.monitor.BootedServer;
import com.mstar.android.tv.TvCommonManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * `earl mstar-display` on the booted server: options change only the named PQ values on the
 * MStar TV manager, the others keep theirs; --reset brings the defaults back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestServerApp.class)
public class MstarDisplayCommandTest {
    @Test
    public void adjustKeepsOmittedAndResets() throws Exception {
        String set = BootedServer.typeLine("earl mstar-display -bri 70 -redGain 200");
        assertTrue(set, set.contains("Adjust to: {bri:70, con:50,"));
        assertEquals(70, TvCommonManager.getInstance().queryPqAdjustPqData().bri);
        assertEquals(200, TvCommonManager.getInstance().queryPqAdjustPqData().redGain);
        assertEquals(1024, TvCommonManager.getInstance().queryPqAdjustPqData().greenGain);
        String cur = BootedServer.typeLine("earl mstar-display");
        assertTrue(cur, cur.contains("Current pq: {bri:70,"));

        String reset = BootedServer.typeLine("earl mstar-display --reset");
        assertTrue(reset, reset.contains("pq reset!!!, rst: {bri:50,"));
        assertEquals(50, TvCommonManager.getInstance().queryPqAdjustPqData().bri);
    }
}
