package app.pkg3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.IBinder;
import android.os.Parcel;
import app.im.ImManager;
import cloud.CloudServer;
import com.dorsazo.server.TestServerApp;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * An H5 package offered by the update check (chk_apk_update, from_type 60) is unzipped into the
 * server's h5 folder; IPkgModule clients list its files (code 2) and open one (code 3), nothing
 * outside that folder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestServerApp.class)
public class PkgH5Test {

    private static Parcel h5Call(IBinder module, int code, String dir, String path) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("com.dorsazo.module.pkg.IPkgModule");
        data.writeString(dir);
        data.writeString(path);
        module.transact(code, data, reply, 0);
        reply.setDataPosition(0);
        reply.readException();
        return reply;
    }

    @Test
    public void h5PackageIsUnzippedListedAndOpened() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String[] e : new String[][] {{"web/app.json", "{\"boundle_id\":\"com.example.h5\",\"version\":\"1.0\"}"},
                    {"web/index.html", "<h1>hi</h1>"}, {"web/web.js", "x"}}) {
                zip.putNextEntry(new ZipEntry(e[0]));
                zip.write(e[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        byte[] h5 = bytes.toByteArray();
        CloudServer cloud = TestServerApp.cloud;
        cloud.setData("chk_apk_update", "{\"last_version\":\"8\",\"need_up_apks\":[{\"pkg\":\"com.example.h5\",\"version\":\"1.0\","
                + "\"from_type\":60,\"url\":\"" + cloud.putFile("h5.zip", h5) + "\",\"md5\":\"" + PkgUpdateTest.md5(h5)
                + "\",\"length\":" + h5.length + "}]}");
        PkgUpdateTest.signIn();
        PkgUpdateTest.StatusCallback callback = new PkgUpdateTest.StatusCallback();
        IBinder module = PkgUpdateTest.packageModule();
        PkgUpdateTest.register(module, callback);
        ImManager.getInstance().mockImMsg("cloud@localhost/cs", "[@ds_control@][[##json##:{\"cmd\":\"device_appupt\"}]]");
        assertTrue(callback.states.toString(), PkgUpdateTest.await(() -> callback.states.contains("com.example.h5:8"), 20_000));

        String[] names = h5Call(module, 2, "com.example.h5", "").createStringArray();
        Arrays.sort(names);
        assertEquals(List.of("app.json", "index.html", "web.js"), Arrays.asList(names));
        assertEquals(1, h5Call(module, 3, "com.example.h5", "index.html").readInt());
        assertEquals(0, h5Call(module, 3, "com.example.h5", "nosuch.html").readInt());
        for (int code : new int[] {2, 3}) {
            try {
                h5Call(module, code, "com.example.h5", "../..");
                fail("outside the h5 folder");
            } catch (SecurityException expected) {
            }
        }
    }
}
