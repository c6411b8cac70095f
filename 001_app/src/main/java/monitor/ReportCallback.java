package monitor;

import app.binding.ParcelDecoder;
import app.netcore.JsonParser;

/**
 * Reads the answer of a report_app_status call. Kind 0: the HDMI demo status (only logged). Kind 1:
 * the resent last USB state; once the server answers ok, the pending states are dropped and
 * USB_State_Save is cleared.
 */
public final class ReportCallback implements JsonParser {
    public final int kind;

    public ReportCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public Object parse(String json) {
        switch (kind) {
            case 0:
                ParcelDecoder.logWarning("HdmiMonitor", null, "[ReportHdmiDemoStatusTask][Response]" + json, null);
                return null;
            default:
                ParcelDecoder.logWarning("HdmiMonitor", null, "[ReportUsbLastStateTask][Response]" + json, null);
                if (json != null && json.contains("ok")) {
                    HdmiMonitor.pendingUsbStates.clear();
                    HdmiMonitor.saveState("USB_State_Save", Boolean.FALSE);
                }
                return null;
        }
    }
}
