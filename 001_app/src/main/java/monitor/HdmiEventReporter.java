/*
 * Builds a small JSON event describing an HDMI state change and hands it to ReportManager on
 * whichever thread runs it. The event type decides both the payload and the channel. Type 0
 * carries the free-text action and is reported as "hdmi_flick" with a last argument of 0. Other
 * types carry a fixed code string and are reported as "hdmi_rt" with 2. The no-argument
 * constructor leaves the type at 0 and the action null until a caller assigns it.
 */
package monitor;

import com.dorsazo.server.report.ReportManager;

import org.json.JSONException;
import org.json.JSONObject;

import services.AppInfo;
import app.binding.ParcelDecoder;
import app.runtime.AppGlobals;

public final class HdmiEventReporter implements Runnable {
    public String action;
    public int eventType;

    public final String buildEvent() {
        JSONObject object = new JSONObject();
        if (eventType == 0) {
            try {
                // Time is epoch seconds as a double, so 1500 ms becomes 1.5.
                object.put("time", System.currentTimeMillis() / 1000.0D);
                object.put("app_name", AppGlobals.getPackageName());
                object.put("version", AppInfo.versionName);
                object.put("action", action);
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
            return object.toString();
        }
        try {
            object.put("time", System.currentTimeMillis() / 1000.0D);
            object.put("app_name", AppGlobals.getPackageName());
            object.put("version", AppInfo.versionName);
            // Types outside 1 to 4 still yield an event with time, app name and version, but no
            // code.
            if (eventType == 1) {
                object.put("code", "1200200000011001");
            } else if (eventType == 2) {
                object.put("code", "4200200000011001");
            } else if (eventType == 3) {
                object.put("code", "1200200000011002");
            } else if (eventType == 4) {
                object.put("code", "4200200000011002");
            }
            return object.toString();
        } catch (JSONException e3) {
            e3.printStackTrace();
            return null;
        }
    }

    public HdmiEventReporter(int event) {
        this.eventType = event;
    }

    @Override
    public final void run() {
        String eventString = buildEvent();
        if (eventString == null) {
            ParcelDecoder.logVerbose("HdmiMonitor", null, "[hdmi_new_Report()][Can't Get Event]", null);
        } else if (eventType != 0) {
            ReportManager instance = ReportManager.get();
            String packageName = AppGlobals.getPackageName();
            // The event is built a second time for the report, so its time can differ slightly
            // from the payload checked above.
            instance.reportEvent(packageName, "hdmi_rt", buildEvent(), null, 2);
        } else {
            ReportManager instance = ReportManager.get();
            String packageName = AppGlobals.getPackageName();
            instance.reportEvent(packageName, "hdmi_flick", buildEvent(), null, 0);
        }
    }

    public HdmiEventReporter() {
    }
}
