package com.dorsazo.server.report;

import static com.dorsazo.server.report.SignedIn.advanceUntil;
import static com.dorsazo.server.report.SignedIn.await;
import static com.dorsazo.server.report.SignedIn.sleep;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;
import java.io.File;
import java.util.Map;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The report upload when the lookup has a UGCBE node (OSS), and the 60-second policy. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReportOssTest {
    private static final String FINISH = "file/upload_batch_files_process";
    private SignedIn dev;

    @After
    public void tearDown() {
        if (dev != null) dev.cloud.stop();
    }

    private static JSONObject requestJson(File zip) throws Exception {
        return new JSONObject(SignedIn.entry(zip, "request.json"));
    }

    /** The kept report that holds event {"n":n} of key h9_oss, or null. */
    private File upload(int n) throws Exception {
        for (File f : dev.cloud.uploads()) {
            JSONObject r = requestJson(f);
            if (r.has("h9_oss") && r.getJSONArray("h9_oss").getJSONObject(0).getInt("n") == n) return f;
        }
        return null;
    }

    private Map<?, ?> params(String method, Object blobKey) {
        for (Map<String, Object> c : dev.calls(method)) {
            Map<?, ?> p = (Map<?, ?>) c.get("params");
            if (blobKey.equals(p.get("blob_key"))) return p;
        }
        return null;
    }

    @Test
    public void reportGoesUpThroughOssAndTheSixtySecondPolicyWaitsAMinute() throws Exception {
        dev = new SignedIn("{\"id\":5151}"); // the stand-in's lookup has every group, UGCBE too
        ReportManager.get().reportEvent("com.dorsazo.server", "h9_oss", "{\"n\":1}", null, ReportManager.POLICY_NOW);
        await(() -> { try { return upload(1) != null; } catch (Exception e) { return false; } }, 15000);
        sleep(500);

        // prepare_blob_for_oss names the zip, refresh_ali_sts gives the keys that sign the PUT,
        // update_blob_for_oss tells how it went, finish_report_by_oss hands the blob over
        File put = upload(1);
        assertTrue(put.getPath(), put.getPath().contains(File.separator + "oss" + File.separator + "reports"));
        assertEquals(5151, requestJson(put).getLong("sid"));
        String blobKey = put.getName().substring(0, put.getName().indexOf('-'));
        JSONObject prep = null;
        for (Map<String, Object> c : dev.calls("prepare_blob_for_oss")) {
            JSONObject p = new JSONObject((Map<?, ?>) c.get("params"));
            if (p.getLong("file_size") == put.length()) prep = p;
        }
        assertEquals("events_report.zip", prep.getString("file_name"));
        assertTrue(dev.calls("refresh_ali_sts").size() >= 1);
        assertEquals("ok", params("update_blob_for_oss", blobKey).get("remote_stat"));
        assertEquals("device_upt", params(FINISH, blobKey).get("batch_job"));

        // the key now reports every 60 s: the next event waits a minute after the last report
        ReportManager.get().reportEvent("com.dorsazo.server", "h9_oss", "{\"n\":2}", null, ReportManager.POLICY_60_SECOND);
        sleep(500);
        assertNull(upload(2));
        long start = SystemClock.uptimeMillis();
        advanceUntil(() -> { try { return upload(2) != null; } catch (Exception e) { return false; } }, 70);
        long waited = SystemClock.uptimeMillis() - start;
        assertEquals(1, requestJson(upload(2)).getJSONArray("h9_oss").length());
        assertTrue("waited " + waited, waited >= 58000 && waited <= 62000);
    }
}
