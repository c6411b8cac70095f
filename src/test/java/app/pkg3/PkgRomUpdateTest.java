package app.pkg3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import app.im.ImManager;
import cloud.CloudServer;
import com.dorsazo.server.TestServerApp;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

/**
 * A ROM update check (chk_rom_update) on an A/B device of the booted server: the offered update
 * zip is downloaded, checked, read by ZipReader, and its payload.bin is served to update_engine on
 * local port 9999 (HttpServer2) in the byte ranges asked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestServerApp.class)
public class PkgRomUpdateTest {

    private static void stored(ZipOutputStream out, String name, byte[] data) throws Exception {
        ZipEntry e = new ZipEntry(name);
        e.setMethod(ZipEntry.STORED);
        e.setSize(data.length);
        CRC32 crc = new CRC32();
        crc.update(data);
        e.setCrc(crc.getValue());
        out.putNextEntry(e);
        out.write(data);
        out.closeEntry();
    }

    /** GET http://127.0.0.1:9999/payload with a Range, on a worker thread: {status, Content-Range, body}. */
    private static FutureTask<Object[]> get(String range) {
        FutureTask<Object[]> task = new FutureTask<>(() -> {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:9999/payload").openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            c.setRequestProperty("Range", range);
            int code = c.getResponseCode();
            byte[] body;
            try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
                body = in == null ? new byte[0] : in.readAllBytes();
            }
            return new Object[]{code, c.getHeaderField("Content-Range"), body};
        });
        new Thread(task, "update-engine").start();
        return task;
    }

    @Test
    public void abRomPayloadIsServedOnPort9999() throws Exception {
        ShadowBuild.setModel("SHOWTOP_x86"); // an A/B device
        CloudServer cloud = TestServerApp.cloud;
        byte[] payload = new byte[70_000];
        for (int i = 0; i < payload.length; i++) payload[i] = (byte) (i * 7 + 3);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            stored(out, "META-INF/com/android/metadata",
                    ("pre-device=" + Build.DEVICE + "\npost-build-incremental=99\n").getBytes(StandardCharsets.UTF_8));
            stored(out, "payload_properties.txt", "FILE_HASH=abc\nFILE_SIZE=70000\n".getBytes(StandardCharsets.UTF_8));
            stored(out, "payload.bin", payload);
        }
        byte[] rom = zip.toByteArray();
        cloud.setData("chk_rom_update", "{\"last_version\":3,\"version\":{\"from\":\"\",\"to\":\"99\"},\"url\":\""
                + cloud.putFile("rom.zip", rom) + "\",\"md5\":\"" + PkgUpdateTest.md5(rom) + "\",\"length\":" + rom.length + "}");
        PkgManager pm = PkgUpdateTest.signIn();

        ImManager.getInstance().mockImMsg("cloud@localhost/cs", "[@ds_control@][[##json##:{\"cmd\":\"do_rom_upgrade\"}]]");
        assertTrue("A/B install started", PkgUpdateTest.await(() -> pm.abInstaller != null
                && pm.abInstaller.pendingUpdate != null, 20_000));
        assertEquals("rom", pm.installState.getPkg());
        assertEquals(70_000, pm.abInstaller.pendingUpdate.getPayloadSize());
        assertEquals(Arrays.asList("FILE_HASH=abc", "FILE_SIZE=70000"), Arrays.asList(pm.abInstaller.pendingUpdate.getHeaderKvs()));

        // a preflight gets whole headers and leaves the server free for the next client
        FutureTask<String> preflight = new FutureTask<>(() -> {
            try (Socket s = new Socket("127.0.0.1", 9999)) {
                s.setSoTimeout(5000);
                s.getOutputStream().write("OPTIONS /payload HTTP/1.1\r\nHost: a\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return new String(s.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
            }
        });
        new Thread(preflight, "preflight").start();
        assertTrue(PkgUpdateTest.await(preflight::isDone, 10_000));
        assertTrue(preflight.get(), preflight.get().endsWith("\r\n\r\n"));
        // what update_engine does with the url it is given: read the payload in ranges; the server takes one
        // client at a time, so the second waits for the first
        FutureTask<Object[]> good = get("bytes=65000-69999");
        FutureTask<Object[]> open = get("bytes=100-");
        assertTrue(PkgUpdateTest.await(() -> good.isDone() && open.isDone(), 10_000));
        assertEquals(206, good.get()[0]);
        assertEquals("bytes 65000-69999/70000", good.get()[1]);
        assertArrayEquals(Arrays.copyOfRange(payload, 65000, 70000), (byte[]) good.get()[2]);
        assertEquals(500, open.get()[0]);
        // a POST without Content-Length has no body: it is answered while the client waits
        FutureTask<String> post = new FutureTask<>(() -> {
            try (Socket s = new Socket("127.0.0.1", 9999)) {
                s.setSoTimeout(5000);
                s.getOutputStream().write("POST /payload HTTP/1.1\r\nHost: a\r\n\r\nab".getBytes(StandardCharsets.US_ASCII));
                byte[] head = new byte[8];
                return new String(head, 0, s.getInputStream().read(head), StandardCharsets.US_ASCII);
            }
        });
        new Thread(post, "post").start();
        assertTrue(PkgUpdateTest.await(post::isDone, 10_000));
        assertEquals("HTTP/1.1", post.get());
        pm.cancelAbInstall(); // stops the server on 9999
    }
}
