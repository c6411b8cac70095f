package monitor;

import static org.junit.Assert.assertTrue;

import com.dorsazo.server.TestServerApp;
import com.dorsazo.server.monitor.BootedServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

/**
 * The `bright` command on the booted server: refused off the listed models; on a listed one
 * `bright set` drives the backlight and the dump shows it with its console reason.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestServerApp.class)
public class BrightCommandTest {
    @Test
    public void setOnListedModelOnly() throws Exception {
        ShadowBuild.setModel("Other_Box");
        String refused = BootedServer.typeLine("bright set 30");
        assertTrue(refused, refused.contains("Not allowed on model[Other_Box]"));

        ShadowBuild.setModel("Dorsazo_T963");
        String wrong = BootedServer.typeLine("bright set 101");
        assertTrue(wrong, wrong.contains("Wrong bright: 101"));
        assertTrue(BootedServer.typeLine("bright set 30").contains("Setting bright to 30..."));
        TestServerApp.runFor(200);
        String dump = BootedServer.typeLine("bright");
        assertTrue(dump, dump.contains("Current bright: 30") && dump.contains(" 30 | console-"));
    }
}
