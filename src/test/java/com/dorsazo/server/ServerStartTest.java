package com.dorsazo.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** The start: ServerApp boots with the stand-ins and a line typed as the adb cmd broadcast answers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestServerApp.class)
public class ServerStartTest {

    /** Sends line as `am broadcast -a sample.dev.cmd --es cmd LINE` does; returns the replies logged under shell-adb. */
    public static String typeLine(String line) throws InterruptedException {
        int before = ShadowLog.getLogsForTag("shell-adb").size();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("sample.dev.cmd").putExtra("cmd", line));
        long deadline = System.currentTimeMillis() + 10_000;
        StringBuilder out = new StringBuilder();
        while (System.currentTimeMillis() < deadline && out.length() == 0) {
            TestServerApp.runFor(20);
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("shell-adb");
            for (int i = before; i < logs.size(); i++) {
                out.append(logs.get(i).msg).append('\n');
            }
        }
        return out.toString();
    }

    @Test
    public void helpListsTheCommandsOfBothShells() throws Exception {
        ShadowLooper.idleMainLooper();
        String reply = typeLine("help");
        assertTrue(reply, reply.contains("[server]") && reply.contains("[dev]"));
        assertTrue(reply, reply.contains("help: Show commands") && reply.contains("exec: Run a shell command line"));
    }

    /** The keep-alive: the recovery app's RecoveryService hears the started server, then again every 60 s. */
    @Test
    public void recoveryAppHearsTheServerAtStartAndEveryMinute() throws Exception {
        ShadowLooper.idleMainLooper();
        List<Intent> started = new ArrayList<>();
        for (long end = System.currentTimeMillis() + 10_000; count(started, "server_working") == 0 && System.currentTimeMillis() < end; ) {
            TestServerApp.runFor(50);
            drainStarted(started);
        }
        assertEquals(1, count(started, "server_startup"));
        assertEquals(1, count(started, "server_working"));
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        drainStarted(started);
        assertEquals(2, count(started, "server_working"));
        Intent last = started.get(started.size() - 1);
        assertEquals("com.dorsazo.server_recovery.RecoveryService", last.getComponent().getClassName());
        assertEquals(60_000L, last.getLongExtra("keep_alive_gap", 0));
        assertEquals(android.os.Process.myPid(), last.getIntExtra("server_pid", 0));
        assertEquals(android.os.Process.myPid(), app.recovery2.RecoveryManager.Companion.getInstance().getServerPid());
    }

    private static void drainStarted(List<Intent> into) {
        for (Intent i; (i = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if ("com.dorsazo.server_recovery".equals(i.getPackage())) into.add(i);
        }
    }

    private static long count(List<Intent> intents, String action) {
        return intents.stream().filter(i -> action.equals(i.getAction())).count();
    }

    /** PkgVerifier, a module onCreate named nowhere, starts and its earl command "lantaTec" answers. */
    @Test
    public void packageVerifierStartsAndLantaTecAnswers() throws Exception {
        ShadowLooper.idleMainLooper();
        String reply = typeLine("earl lantaTec");
        assertTrue(reply, reply.contains("Verify enabled: "));
    }
}
