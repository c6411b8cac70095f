package start;

import android.content.Intent;
import com.dorsazo.server.TestServerApp;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command: boots the server (ServerApp, with the ValbeRen stand-in bound and the cloud
 * stand-in on 127.0.0.1:18080) under Robolectric, then reads command lines from stdin, sends each
 * as `adb shell am broadcast -a sample.dev.cmd --es cmd LINE` does, and prints the replies the adb
 * console logs under "shell-adb". An empty line or EOF ends it.
 */
public final class ServerMain {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Console.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The server's run as a Robolectric test (not picked up by surefire: nested class). */
    @RunWith(RobolectricTestRunner.class)
    @Config(application = TestServerApp.class)
    public static class Console {
        @Test
        public void run() throws Exception {
            // stdin is read on its own thread; this (main) thread keeps the main loop running with
            // the clock moving in real time, between lines too.
            BlockingQueue<String> lines = new LinkedBlockingQueue<>();
            Thread reader = new Thread(() -> {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
                    String l;
                    while ((l = in.readLine()) != null && !l.trim().isEmpty()) {
                        lines.add(l.trim());
                    }
                } catch (Exception ignored) {
                }
                lines.add("");
            }, "stdin");
            reader.setDaemon(true);
            reader.start();
            System.out.println("server started; type commands (help), empty line or EOF to quit");
            int seen = 0;
            while (true) {
                String line = lines.poll();
                if (line == null) {
                    TestServerApp.runFor(20);
                    continue;
                }
                if (line.isEmpty()) {
                    break;
                }
                seen = ShadowLog.getLogsForTag("shell-adb").size();
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent("sample.dev.cmd").putExtra("cmd", line));
                // replies come from the shell thread: print them until 1 s passes without one (at most 30 s)
                long start = System.currentTimeMillis();
                long last = 0;
                while (true) {
                    TestServerApp.runFor(20);
                    List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("shell-adb");
                    for (; seen < logs.size(); seen++) {
                        System.out.println(logs.get(seen).msg);
                        last = System.currentTimeMillis();
                    }
                    long now = System.currentTimeMillis();
                    if (now - start > 30_000 || (last != 0 && now - last > 1_000)) {
                        break;
                    }
                }
                if (last == 0) {
                    System.out.println("(no reply)");
                }
                System.out.flush();
            }
        }
    }
}
