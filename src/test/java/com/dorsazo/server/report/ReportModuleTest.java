package com.dorsazo.server.report;

import static com.dorsazo.server.report.SignedIn.entry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import app.data.EventFile;
import app.ipc.DorsazoServerProxy;
import com.dorsazo.server.app.DorsazoServer;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBinder;

/**
 * The "report" module other apps get from DorsazoServer.getModule: an event with files goes up
 * with the files in the report zip, each named by its index in the event's JSON.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReportModuleTest {
    private SignedIn dev;

    @After
    public void tearDown() {
        if (dev != null) dev.cloud.stop();
    }

    private File uploaded(String key) throws Exception {
        for (File f : dev.cloud.uploads()) if (new JSONObject(entry(f, "request.json")).has(key)) return f;
        return null;
    }

    @Test
    public void eventWithFilesGoesUpWithTheFilesInTheZip() throws Exception {
        dev = new SignedIn("{\"id\":9191}");
        Application app = RuntimeEnvironment.getApplication();
        DorsazoServerProxy server = new DorsazoServerProxy();
        server.binder = Robolectric.buildService(DorsazoServer.class).create().get()
                .onBind(new Intent().setClassName("com.dorsazo.server", DorsazoServer.class.getName()));
        IBinder module = server.getModule("report");
        assertNotNull(module);

        File shot = new File(app.getCacheDir(), "shot.txt");
        Files.write(shot.toPath(), "picture bytes".getBytes(StandardCharsets.UTF_8));
        int uid = 10888;
        shadowOf(app.getPackageManager()).setNameForUid(uid, "com.other.camera");
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken("com.dorsazo.module.report.IReportModule");
        data.writeString("h9_files");
        data.writeString("{\"n\":1}");
        data.writeInt(4); // every 60 s: the first of its key is due at once
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(shot, ParcelFileDescriptor.MODE_READ_ONLY);
        data.writeTypedList(Collections.singletonList(new EventFile("shot.txt", fd)));
        fd.close(); // the app's own copy (Robolectric lets one copy of a descriptor work at a time)
        data.setDataPosition(0);
        ShadowBinder.setCallingUid(uid);
        try {
            module.transact(4, data, reply, 0);
        } finally {
            ShadowBinder.reset();
        }
        reply.setDataPosition(0);
        reply.readException();

        // (up to a minute later: a report of the program's own events may have just restarted the interval)
        SignedIn.advanceUntil(() -> { try { return uploaded("h9_files") != null; } catch (Exception e) { return false; } }, 70);
        File zip = uploaded("h9_files");
        JSONObject event = new JSONObject(entry(zip, "request.json")).getJSONArray("h9_files").getJSONObject(0);
        assertEquals(1, event.getInt("n"));
        String index = event.getString("shot.txt");
        assertEquals("000", index);
        assertEquals("picture bytes", entry(zip, index));
    }
}
