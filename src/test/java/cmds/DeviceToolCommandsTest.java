package cmds;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Binder;
import android.os.ServiceManager;
import android.util.Log;
import app.console.BlockingConsole;
import app.console.MulticastCommand;
import app.job.MessageLoop;
import app.runtime.AppGlobals;
import app.shell.ShellDomain;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipFile;
import javax.imageio.ImageIO;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import shell.ExitCmd;

/**
 * The dev shell's commands that run device tools (top, event, screenshot, logcat, bugreport), with
 * the stand-ins of stubs/bin on the PATH and target/device as the stand-in device; dump through
 * ServiceManager; the earl domain's multicast. Registered as ServerApp and ConsoleCommands do.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceToolCommandsTest {
    private static final ExecutorService SHELL = Executors.newSingleThreadExecutor();
    private static final File DEVICE = new File("target/device");

    @Before
    public void setUp() throws Exception {
        AppGlobals.setAppContext(RuntimeEnvironment.getApplication());
        DEVICE.mkdirs();
        // the host's log is the device's log that stubs/bin/logcat reads
        ShadowLog.stream = new PrintStream(new FileOutputStream(new File(DEVICE, "logcat.txt")), true);
        ShellDomain ec = ShellDomain.get("dev");
        ShellDomain.start(ec, "dev", SHELL);
        ec.addCmd(new TopCmd());
        ec.addCmd(new EventCmd(EventCmd.INFO));
        ec.addCmd(new ScreenshotCmd(ScreenshotCmd.INFO));
        ec.addCmd(new LogcatCmd());
        ec.addCmd(new BugreportCmd());
        ec.addCmd(new DumpCmd(DumpCmd.INFO));
        ShellDomain.get("default").addCmd(new ExitCmd());
        ShellDomain.getOrCreateDomain("earl").addCmd(
                new MulticastCommand(MulticastCommand.INFO, MessageLoop.create("console-multicast")));
    }

    private static String run(String line) {
        return new BlockingConsole("c-tool", 300L, 20_000L).run(line);
    }

    private static String sentFile(String reply) {
        return reply.substring(reply.indexOf("[file ") + 6, reply.lastIndexOf(", "));
    }

    /** event injects through the input tool, screenshot sends the screen back as PNG, top shows the busiest processes. */
    @Test
    public void eventScreenshotAndTop() throws Exception {
        File events = new File(DEVICE, "input.txt");
        events.delete();
        assertEquals("tap 10 20: done", run("event tap 10 20"));
        assertEquals("key KEYCODE_HOME: done", run("event key KEYCODE_HOME"));
        assertEquals("tap 10 20\nkeyevent KEYCODE_HOME\n", new String(Files.readAllBytes(events.toPath()), UTF_8));
        assertTrue(run("event swipe 1 2").startsWith("event: Inject input events\nevent <key/tap/swipe/text> <args>\n"));

        String shot = run("screenshot");
        assertTrue(shot, shot.startsWith("screenshot: screenshot_"));
        BufferedImage png = ImageIO.read(new File(sentFile(shot)));
        assertEquals(64, png.getWidth());

        String top = run("top -n 3");
        assertTrue(top, top.startsWith("top - ") && top.contains("PID"));
        assertEquals(top, 10, top.split("\n").length);
    }

    /** logcat shows the app's log as filtered, a long one as a file; --follow sends new lines until exit stops it. */
    @Test(timeout = 60_000)
    public void logcatShowsAndFollowsTheLog() throws Exception {
        Log.i("DemoApp", "started");
        Log.d("DemoApp", "detail");
        Log.w("Other", "warned");
        assertEquals("I/DemoApp: started\nD/DemoApp: detail\n", run("logcat DemoApp:D *:S"));
        assertEquals("I/DemoApp: started\n", run("logcat -n 1 DemoApp:I *:S"));
        for (int i = 0; i < 400; i++) Log.i("Bulk", i + " " + "x".repeat(90));
        String bulk = run("logcat -n 1000 Bulk:I *:S");
        assertTrue(bulk, bulk.startsWith("logcat: "));
        assertEquals(400, Files.readAllLines(new File(sentFile(bulk)).toPath()).size());

        AtomicBoolean beating = new AtomicBoolean(true);
        Thread beat = new Thread(() -> {
            while (beating.get()) {
                Log.i("Beat", "tick");
                Log.i("Beat", "tock");
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        beat.start();
        BlockingConsole c = new BlockingConsole("c-follow", 500L, 3_000L);
        String followed = c.run("logcat --follow tick");
        beating.set(false);
        beat.join();
        assertTrue(followed, followed.startsWith("Following logcat, 'exit' stops it\n")
                && followed.contains("\nI/Beat: tick") && !followed.contains("tock"));
        String stopped = c.run("exit all");
        assertTrue(stopped, stopped.contains("logcat stopped by c-follow\n") && stopped.contains("Abort 1 action(s)"));
        long end = System.currentTimeMillis() + 5_000;
        boolean reading;
        while ((reading = ProcessHandle.current().descendants().anyMatch(p ->
                p.info().commandLine().orElse("").contains("logcat"))) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertFalse("logcat still running", reading);
    }

    /** bugreport zips the log, the properties and the process list; dump lists the services and dumps one. */
    @Test
    public void bugreportAndDump() throws Exception {
        Files.copy(getClass().getClassLoader().getResourceAsStream("build.prop"), new File(DEVICE, "build.prop").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        Log.e("DemoApp", "failed once");
        String report = run("bugreport");
        assertTrue(report, report.startsWith("Collecting...\nBugreport finish: "));
        StringBuilder all = new StringBuilder();
        try (ZipFile z = new ZipFile(sentFile(report))) {
            z.stream().forEach(e -> {
                try {
                    all.append("== ").append(new File(e.getName()).getName()).append('\n')
                            .append(new String(z.getInputStream(e).readAllBytes(), UTF_8));
                } catch (Exception x) {
                    throw new RuntimeException(x);
                }
            });
        }
        String zip = all.toString();
        assertTrue(zip, zip.matches("(?s)(.*\n)?== logcat.txt\n(.*\n)?E/DemoApp: failed once\n.*"));
        assertTrue(zip, zip.matches("(?s)(.*\n)?== props.txt\n(.*\n)?\\[ro.build.version.sdk]: \\[35]\n.*"));
        assertTrue(zip, zip.matches("(?s)(.*\n)?== ps.txt\n *PID .*"));

        ServiceManager.addService("demo.state", new Binder() {
            @Override
            protected void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
                pw.print("demo state " + String.join(",", args));
            }
        });
        String list = run("dump");
        assertTrue(list, list.contains("\ndemo.state\n") && list.contains("\npower\n"));
        assertEquals("demo state a,b", run("dump demo.state a b"));
        assertEquals("E: No service: no.such", run("dump no.such"));
    }

    /** multicast sends a line to the group, and receives the group's lines until its wait ends (on the default multicast route). */
    @Test(timeout = 30_000)
    public void multicastSendsAndReceives() throws Exception {
        int port;
        try (DatagramSocket s = new DatagramSocket(0)) {
            port = s.getLocalPort();
        }
        String at = "239.255.255.235:" + port;
        InetAddress group = InetAddress.getByName("239.255.255.235");
        try (MulticastSocket peer = new MulticastSocket(port)) {
            peer.joinGroup(group);
            peer.setSoTimeout(5_000);
            String sent = run("earl:multicast -port " + port + " hello");
            assertTrue(sent, sent.startsWith("join multicast group " + at) && sent.endsWith("\nSend: hello"));
            DatagramPacket p = new DatagramPacket(new byte[64], 64);
            peer.receive(p);
            assertEquals("hello", new String(p.getData(), 0, p.getLength(), UTF_8));

            // ten lines in a second; the receive then ends waitTime after the last (Robolectric's uptime stands still)
            Thread sender = new Thread(() -> {
                byte[] hi = "hi there\n".getBytes(UTF_8);
                try {
                    for (int i = 0; i < 10; i++) {
                        Thread.sleep(100);
                        peer.send(new DatagramPacket(hi, hi.length, group, port));
                    }
                } catch (Exception ignored) {
                }
            });
            sender.start();
            String got = new BlockingConsole("c-mc", 1_000L, 10_000L)
                    .run("earl:multicast --receive -port " + port + " -waitTime 500");
            sender.join();
            assertTrue(got, got.contains("\njoin multicast group " + at) && got.contains("\nReceive: hi there\n")
                    && got.endsWith("\nEnd of multicast: " + at));
            assertTrue(ShellDomain.actionList().isEmpty());
        }
    }
}
