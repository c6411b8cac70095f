package com.dorsazo.server.report;

import static com.dorsazo.server.report.SignedIn.advanceUntil;
import static com.dorsazo.server.report.SignedIn.await;
import static com.dorsazo.server.report.SignedIn.sleep;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * An OSS upload that fails three times: the blob is still reported ("error") and not finished;
 * the whole report is tried again 30 s later.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReportOssFailureTest {
    private SignedIn dev;

    @After
    public void tearDown() {
        if (dev != null) dev.cloud.stop();
    }

    private String stat(String blobKey) {
        for (Map<String, Object> c : dev.calls("update_blob_for_oss")) {
            Map<?, ?> p = (Map<?, ?>) c.get("params");
            if (blobKey.equals(p.get("blob_key"))) return (String) p.get("remote_stat");
        }
        return null;
    }

    private boolean finished(String blobKey) {
        for (Map<String, Object> c : dev.calls("file/upload_batch_files_process")) {
            if (blobKey.equals(((Map<?, ?>) c.get("params")).get("blob_key"))) return true;
        }
        return false;
    }

    @Test
    public void failedOssUploadIsReportedAsErrorAndRetriedLater() throws Exception {
        dev = new SignedIn("{\"id\":5252}");
        sleep(1500); // the program's own first report (of its api requests) goes first
        int tokens = dev.calls("refresh_ali_sts").size();
        int files = dev.cloud.uploads().size();
        for (int i = 0; i < 3; i++) dev.cloud.failNext("oss_put", 400, "InvalidArgument"); // (a 5xx is retried by the api policy instead)
        ReportManager.get().reportEvent("com.dorsazo.server", "h9_fail", "{\"n\":1}", null, ReportManager.POLICY_NOW);
        String[] failed = {null};
        await(() -> {
            for (Map<String, Object> c : dev.calls("update_blob_for_oss")) {
                Map<?, ?> p = (Map<?, ?>) c.get("params");
                if ("error".equals(p.get("remote_stat"))) failed[0] = (String) p.get("blob_key");
            }
            return failed[0] != null;
        }, 15000);
        sleep(300);
        assertNotNull("the failed blob's state is reported", failed[0]);
        assertFalse(finished(failed[0]));
        assertEquals("three attempts, a token each", tokens + 3, dev.calls("refresh_ali_sts").size());
        assertEquals(files, dev.cloud.uploads().size());

        long start = SystemClock.uptimeMillis();
        advanceUntil(() -> dev.cloud.uploads().size() > files, 40);
        assertTrue(SystemClock.uptimeMillis() - start >= 29000);
        sleep(300);
        String name = dev.cloud.uploads().get(files).getName();
        String blob = name.substring(0, name.indexOf('-'));
        assertEquals("ok", stat(blob));
        assertTrue(finished(blob));

        // a key refused on every attempt fails the same way
        for (int i = 0; i < 3; i++) dev.cloud.failNext("oss_put", 403, "InvalidAccessKeyId");
        ReportManager.get().reportEvent("com.dorsazo.server", "h9_key", "{\"n\":2}", null, ReportManager.POLICY_NOW);
        String[] refused = {null};
        await(() -> {
            for (Map<String, Object> c : dev.calls("update_blob_for_oss")) {
                Map<?, ?> p = (Map<?, ?>) c.get("params");
                if ("error".equals(p.get("remote_stat")) && !failed[0].equals(p.get("blob_key"))) refused[0] = (String) p.get("blob_key");
            }
            return refused[0] != null;
        }, 15000);
        sleep(300);
        assertNotNull("the refused blob's state is reported", refused[0]);
        assertFalse(finished(refused[0]));
    }
}
