package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import adb.EthernetModule;
import adb.RuntimeModule;
import android.os.Parcel;
import com.dorsazo.server.TestServerApp;
import com.dorsazo.server.monitor.BootedServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

/**
 * The eth0 recheck of the Dorsazo_T982 model on the booted server: started there, it reads
 * `ip addr show eth0` (run on this machine by ValbeRen's runtime module) and records a change of
 * eth0's state in the `eth-enable` history: up after a down state with no input near it as
 * "unknown"; not up after an up state as "unexpected", and eth is switched on again. A link event
 * of the ethernet module checks again at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestServerApp.class)
public class EthEnablerTest {
    @Test
    public void recheckRecordsTheChangeOfEth0() throws Exception {
        String addr = new String(new ProcessBuilder("sh", "-c", "ip addr show eth0").start().getInputStream().readAllBytes());
        boolean up = addr.contains("eth0: <") && addr.contains("UP> ");
        EthEnabler eth = EthEnabler.INSTANCE;
        BootedServer.await(() -> RuntimeModule.getInstance().binder != null, 10_000);
        if (!up) eth.setLastRecord(new EnableRecord(true, 0L, ""));
        ShadowBuild.setModel("Dorsazo_T982");
        eth.init();
        BootedServer.await(() -> eth.getHistory().size() == 1, 10_000);
        assertEquals(up, eth.getHistory().get(0).getEnable());
        String reply = BootedServer.typeLine("eth-enable");
        assertTrue(reply, reply.contains("History 1 records:\nenable: " + up) && reply.contains(up ? "  unknown" : "  unexpected"));

        // the ethernet module's link event (ValbeRen's listener call 3) checks again at once, not in 30 min
        if (up) eth.setLastRecord(new EnableRecord(false, 0L, ""));
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("ashy.earl.valberen.module.IEthernetServiceListener");
        data.writeInt(1);
        EthernetModule.getInstance().listenerStub.transact(3, data, Parcel.obtain(), 0);
        BootedServer.await(() -> eth.getHistory().size() == 2, 5_000);
    }
}
