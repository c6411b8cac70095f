package app.zip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import com.sun.net.httpserver.HttpServer;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** ZipReader reads the entries of a zip made here, stored and deflated, through a file:// uri. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ZipReaderTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final StringBuilder big = new StringBuilder();
    private final byte[] stored = "payload_properties=FILE_HASH=abc".getBytes(StandardCharsets.UTF_8);

    private File makeZip() throws Exception {
        StringBuilder big = this.big;
        for (int i = 0; i < 3000; i++) big.append("line ").append(i).append('\n');
        File zip = tmp.newFile("ota.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            ZipEntry e = new ZipEntry("payload_properties.txt");
            e.setMethod(ZipEntry.STORED);
            e.setSize(stored.length);
            CRC32 crc = new CRC32();
            crc.update(stored);
            e.setCrc(crc.getValue());
            out.putNextEntry(e);
            out.write(stored);
            out.closeEntry();
            out.putNextEntry(new ZipEntry("META-INF/big.txt"));
            out.write(big.toString().getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
            out.setComment("a comment");
        }
        return zip;
    }

    private void checkEntries(ZipReader reader) throws Exception {
        try {
            assertEquals(2, reader.entries.size());
            assertEquals(new String(stored, StandardCharsets.UTF_8), reader.readText("payload_properties.txt"));
            assertEquals(big.toString(), reader.readText("META-INF/big.txt"));
            assertNull(reader.readText("missing"));
        } finally {
            reader.close();
        }
    }

    @Test
    public void readsStoredAndDeflatedEntries() throws Exception {
        File zip = makeZip();
        checkEntries(new ZipReader("file://" + zip.getAbsolutePath()));
    }

    /** The A/B payload path: the zip is read from an http url with Range requests only. */
    @Test
    public void readsEntriesOverHttpWithRange() throws Exception {
        byte[] data = Files.readAllBytes(makeZip().toPath());
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/update.zip", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            if ("HEAD".equals(ex.getRequestMethod())) {
                ex.getResponseHeaders().add("Content-Length", String.valueOf(data.length));
                ex.sendResponseHeaders(200, -1);
            } else {
                String[] se = range.substring(6).split("-");
                int from = Integer.parseInt(se[0]);
                int to = Math.min(Integer.parseInt(se[1]), data.length - 1);
                ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
                ex.sendResponseHeaders(206, to - from + 1);
                ex.getResponseBody().write(data, from, to - from + 1);
            }
            ex.close();
        });
        server.start();
        try {
            checkEntries(new ZipReader("http://127.0.0.1:" + server.getAddress().getPort() + "/update.zip"));
        } finally {
            server.stop(0);
        }
    }

    /** 65536 entries make ZipOutputStream write a zip64 end record, which the reader must follow. */
    @Test
    public void readsZip64Directory() throws Exception {
        File zip = tmp.newFile("many.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < 65536; i++) {
                out.putNextEntry(new ZipEntry("e" + i));
                if (i == 65535) out.write(stored);
                out.closeEntry();
            }
        }
        ZipReader reader = new ZipReader("file://" + zip.getAbsolutePath());
        try {
            assertEquals(65536, reader.entries.size());
            assertEquals(new String(stored, StandardCharsets.UTF_8), reader.readText("e65535"));
        } finally {
            reader.close();
        }
    }
}
