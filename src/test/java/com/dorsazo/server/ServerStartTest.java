package com.dorsazo.server;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** The start: ServerApp boots with the stand-ins and a line typed as the adb cmd broadcast answers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestServerApp.class)
public class ServerStartTest {

    /** Sends line as `am broadcast -a sample.dev.cmd --es cmd LINE` does; returns the replies logged under shell-adb. */
    static String typeLine(String line) throws InterruptedException {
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
}
