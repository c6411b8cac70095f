/*
 * One HDMI history entry that renders itself as a JSON line with a Date and a Status. One
 * constructor takes a preformatted date string. The other takes an in/out flag and a millisecond
 * timestamp, which is formatted only in toString through the monitor's date format.
 */
package monitor;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class HdmiRecord {
    public final HdmiMonitor monitor;
    public final String status;
    public String dateText;
    public long timestampMillis;

    @Override
    public final String toString() {
        JSONObject object = new JSONObject();
        try {
            if (dateText != null) {
                object.put("Date", dateText);
            }
            // A nonzero timestamp overrides any date text, since both write the same "Date" key.
            // The monitor's dateFormat must already exist; init creates it.
            if (timestampMillis != 0) {
                object.put("Date", monitor.dateFormat.format(new Date(timestampMillis)));
            }
            object.put("Status", status);
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        return object.toString();
    }

    public HdmiRecord(HdmiMonitor monitor2, String status2, String dateText2) {
        this.monitor = monitor2;
        this.status = status2;
        this.dateText = dateText2;
    }

    public HdmiRecord(HdmiMonitor monitor2, boolean present, long timestampMillis2) {
        this.monitor = monitor2;
        this.status = present ? "HDMI_IN" : "HDMI_OUT";
        this.timestampMillis = timestampMillis2;
    }
}
