package com.dorsazo.server.monitor;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import app.netcore2.NetCoreManager;
import com.dorsazo.server.TestServerApp;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

/** What the booted-server tests of the screen and monitors share: typing a line, going online, waiting. */
public final class BootedServer {
    private BootedServer() {}

    /** Runs the main loop until cond holds (at most ms), then asserts it. */
    public static void await(BooleanSupplier cond, long ms) throws Exception {
        assertTrue(until(cond, ms));
    }

    /** Runs the main loop until cond holds (at most ms); gives its last value (cond is read once a pass). */
    public static boolean until(BooleanSupplier cond, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        boolean met;
        while (!(met = cond.getAsBoolean()) && System.currentTimeMillis() < end) TestServerApp.runFor(20);
        return met;
    }

    /** Sends line as `am broadcast -a sample.dev.cmd --es cmd LINE` does; returns the replies logged under shell-adb. */
    public static String typeLine(String line) throws Exception {
        int before = ShadowLog.getLogsForTag("shell-adb").size();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("sample.dev.cmd").putExtra("cmd", line));
        StringBuilder out = new StringBuilder();
        for (long end = System.currentTimeMillis() + 10_000; out.length() == 0 && System.currentTimeMillis() < end; ) {
            TestServerApp.runFor(20);
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("shell-adb");
            for (int i = before; i < logs.size(); i++) out.append(logs.get(i).msg).append('\n');
        }
        return out.toString();
    }

    /** The network gets internet: the server's netcore fetches again and signs in to the cloud stand-in. */
    public static void goOnline() throws Exception {
        NetCoreManager net = NetCoreManager.getInstance();
        await(() -> net.getEnvCache().peek() != null, 10_000);
        net.refetch(true);
        await(() -> net.getTokenCache().peek() != null && net.getFetchJob() == null, 20_000);
    }
}
