package app.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import app.console.BlockingConsole;
import app.console.ConsoleCommand;
import app.console.NetcatCommand;
import app.console.UploadCmd;
import app.job.MessageLoop;
import app.runtime.AppGlobals;
import cmds.UptimeCmd;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The "earl" domain's console tools as ConsoleCommands registers them for ServerApp: the LAN
 * console to a peer on loopback TCP, nc, stack and upload, each typed as a line.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EarlCommandsTest {
    private static final ExecutorService SHELL = Executors.newSingleThreadExecutor();
    private static final ExecutorService PEER = Executors.newCachedThreadPool();

    @Before
    public void setUp() {
        AppGlobals.setAppContext(RuntimeEnvironment.getApplication());
        ShellDomain ec = ShellDomain.get("dev");
        ShellDomain.start(ec, "dev", SHELL);
        ec.addCmd(new UptimeCmd());
        // as ConsoleCommands.register() joins them (its eth/wifi commands need the booted server)
        ShellDomain earl = ShellDomain.getOrCreateDomain("earl");
        earl.addCmd(new ConsoleCommand());
        earl.addCmd(new NetcatCommand(NetcatCommand.INFO, MessageLoop.create("console-nc")));
        earl.addCmd(new StackCommand(StackCommand.info, MessageLoop.create("console")));
        earl.addCmd(new UploadCmd(UploadCmd.Companion.getINFO(), null));
    }

    private static BlockingConsole console(String id) {
        return new BlockingConsole(id, 500L, 10_000L);
    }

    /**
     * "console connect" reaches a peer device's console port; the line typed with "console exec"
     * goes to the peer, which runs it as its console does, and the peer's reply comes back here.
     */
    @Test(timeout = 30_000)
    public void lanConsoleSendsLineToPeerAndShowsReply() throws Exception {
        BlockingConsole c = console("c-lan");
        try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            int port = peer.getLocalPort();
            String at = "127.0.0.1:" + port;
            assertTrue(c.run("console connect " + at + " code7").startsWith("Connecting to " + at + "..."));
            Socket s = peer.accept();
            s.setSoTimeout(10_000);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            assertEquals("code7", in.readLine());
            assertTrue(c.run("console devices").contains("Total 1 clients:\n - " + at + "   connected"));

            Future<String> received = PEER.submit(() -> {
                String line = in.readLine();
                String out = console("peer").run(line);
                OutputStream os = s.getOutputStream();
                os.write((out + "\n").getBytes(StandardCharsets.UTF_8));
                os.flush();
                return line;
            });
            String reply = c.run("console exec dev:uptime");
            assertEquals("dev:uptime", received.get(10, TimeUnit.SECONDS));
            assertTrue(reply, reply.startsWith("system: ") && reply.contains("\nserver: ") && reply.contains("\nload: "));

            String bye = c.run("console disconnect");
            assertTrue(bye, bye.startsWith("disconnecting 1 devices...\nDisconnected from " + at));
            assertEquals(null, in.readLine());
            s.close();
        }
        assertEquals("Total 0 clients:\n", c.run("console devices"));
        assertEquals("E: No device connected", c.run("console exec dev:uptime"));
    }

    /** nc probes a TCP port, stack (jvm, full) shows the threads' stacks, upload collects files as one zip. */
    @Test(timeout = 30_000)
    public void networkStackAndUploadTools() throws Exception {
        int closed;
        try (ServerSocket open = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String ok = console("c-nc").run("earl nc 127.0.0.1 " + open.getLocalPort());
            assertEquals("Try to connect to 127.0.0.1:" + open.getLocalPort() + "...\nConnected to 127.0.0.1:"
                    + open.getLocalPort(), ok);
            closed = open.getLocalPort();
        }
        String refused = console("c-nc").run("nc 127.0.0.1 " + closed + " -w 2");
        assertTrue(refused, refused.contains("\nFailed to connect to 127.0.0.1:" + closed + ": "));

        String stack = console("c-stack").run("earl:stack jvm");
        assertTrue(stack, stack.startsWith("Total ") && stack.contains("---- main[1] ----\n"));
        assertTrue(stack, stack.contains("app.shell.EarlCommandsTest.networkStackAndUploadTools (EarlCommandsTest.java:"));
        String full = console("c-stack").run("earl:stack full");
        assertTrue(full, full.contains("\"main\" prio=5 tid=1 ") && full.contains("EarlCommandsTest.networkStackAndUploadTools(EarlCommandsTest.java:"));

        File dir = Files.createTempDirectory("upload").toFile();
        Files.write(new File(dir, "a.log").toPath(), "alpha".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "b.log").toPath(), "beta".getBytes(StandardCharsets.UTF_8));
        new File(dir, "sub").mkdir();
        String up = console("c-up").run("upload " + dir.getPath());
        assertTrue(up, up.startsWith("Collect finish: "));
        String path = up.substring(up.indexOf("[file ") + 6, up.lastIndexOf(", "));
        List<String> names = new ArrayList<>();
        try (ZipFile z = new ZipFile(path)) {
            for (ZipEntry e : Collections.list(z.entries())) {
                names.add(new File(e.getName()).getName() + "="
                        + new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        Collections.sort(names);
        assertEquals(List.of("a.log=alpha", "b.log=beta"), names);
        assertEquals("E: dir is empty", console("c-up").run("upload " + new File(dir, "sub").getPath()));
    }
}
