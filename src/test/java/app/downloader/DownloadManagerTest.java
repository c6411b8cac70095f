package app.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import app.downloader.tasks.DownloadListener;
import app.downloader.tasks.DownloadManager;
import app.downloader.tasks.LoaderConfig;
import app.downloader.tasks.Md5MismatchException;
import app.downloader.tasks.Request;
import app.job.MarkTracker;
import app.runtime.AppGlobals;
import ashy.earl.downloader.data.Resource;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** DownloadManager fetches a file served on loopback, checks its MD5 and resumes with Range. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DownloadManagerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private final byte[] body = new byte[50_000];
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    private String url;

    /** What the listener heard. */
    private final class Result implements DownloadListener {
        volatile Resource resource;
        volatile IOException error;
        volatile boolean willRetry;
        @Override public void onError(Request r, IOException e, boolean retry, MarkTracker t) { error = e; willRetry = retry; }
        @Override public void onResource(Request r, Resource res, MarkTracker t) { resource = res; }
    }

    @Before
    public void setUp() throws Exception {
        AppGlobals.setAppContext(RuntimeEnvironment.getApplication());
        for (int i = 0; i < body.length; i++) body[i] = (byte) (i * 31 + 7);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/rom.bin", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            ranges.add(String.valueOf(range));
            int from = range == null ? 0 : Integer.parseInt(range.substring(6, range.length() - 1));
            if (range != null) {
                ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            }
            ex.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body, from, body.length - from);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/rom.bin";
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private Result download(String name, File saveTo, String md5) throws Exception {
        DownloadManager manager = new DownloadManager();
        manager.setConfig(new LoaderConfig(tmp.newFolder(name), name));
        Result result = new Result();
        manager.submitRequest(new Request(url, saveTo, md5), result);
        long deadline = System.currentTimeMillis() + 20_000;
        while (result.resource == null && result.error == null && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return result;
    }

    @Test
    public void downloadsAndChecksMd5() throws Exception {
        File saveTo = new File(tmp.getRoot(), "rom.zip");
        Result result = download("dl-ok", saveTo, md5(body));
        assertNull(result.error);
        assertNotNull(result.resource);
        assertEquals(saveTo.getPath(), result.resource.getPath());
        assertArrayEquals(body, Files.readAllBytes(saveTo.toPath()));
        assertEquals("null", ranges.get(0));
    }

    @Test
    public void wrongMd5IsRefused() throws Exception {
        File saveTo = new File(tmp.getRoot(), "rom.zip");
        Result result = download("dl-bad", saveTo, "0123456789abcdef0123456789abcdef");
        assertTrue(String.valueOf(result.error), result.error instanceof Md5MismatchException);
        assertFalse(result.willRetry);
        assertNull(result.resource);
        assertFalse(saveTo.exists());
    }

    @Test
    public void partialFileIsResumedWithRange() throws Exception {
        File saveTo = new File(tmp.getRoot(), "rom.zip");
        try (FileOutputStream out = new FileOutputStream(new File(tmp.getRoot(), "rom.zip_tmp"))) {
            out.write(body, 0, 20_000);
        }
        Result result = download("dl-resume", saveTo, md5(body));
        assertNull(result.error);
        assertNotNull(result.resource);
        assertEquals("bytes=20000-", ranges.get(0));
        assertEquals(1, ranges.size());
        assertArrayEquals(body, Files.readAllBytes(saveTo.toPath()));
    }
}
