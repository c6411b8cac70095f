/*
 * TimerTask that closes one of two HDMI timing windows for a monitor. Kind 0 checks whether the
 * newest record is still HDMI_OUT, posts the type 1 event at most once per timeoutState, and
 * mirrors the outcome in HDMI_OUT_60. Any other kind compares the newest two record times, posts
 * the type 4 event when they are over 500 ms apart, and then clears the flicker counter and the
 * pause flag.
 */
package monitor;

import java.util.TimerTask;

import app.binding.ParcelDecoder;

public final class HdmiTimeoutTask extends TimerTask {
    public final int kind;
    public final HdmiMonitor monitor;

    public HdmiTimeoutTask(HdmiMonitor monitor, int kind) {
        this.kind = kind;
        this.monitor = monitor;
    }

    @Override
    public final void run() {
        HdmiMonitor monitor = this.monitor;
        switch (kind) {
            case 0: {
                // The record queue must not be empty, or getLast throws.
                if (((HdmiRecord) monitor.hdmiRecords.records.getLast()).status.equals("HDMI_OUT")) {
                    if (monitor.timeoutState == 1) {
                        ParcelDecoder.logWarning("HdmiMonitor", null, "[hdmi_out_60()][Hdmi Alreay Report TIMEOUT 60S Event]", null);
                        return;
                    }
                    monitor.reportHandler.post(new HdmiEventReporter(1));
                    monitor.timeoutState = 1;
                    HdmiMonitor.saveState("HDMI_OUT_60", Boolean.TRUE);
                    ParcelDecoder.logVerbose("HdmiMonitor", null, "[hdmi_out_60()][Hdmi Had OUT TIMEOUT 60S]", null);
                    return;
                }
                ParcelDecoder.logWarning("HdmiMonitor", null, "[hdmi_out_60()][Hdmi Already In < 60s,Don't Need Report]", null);
                monitor.timeoutState = 0;
                HdmiMonitor.saveState("HDMI_OUT_60", Boolean.FALSE);
                return;
            }
            default: {
                // Needs at least two records. For example, 2000 and 2600 ms differ by 600, so the
                // event is posted; 2000 and 2400 are not, but the counter and flag are reset in
                // both cases.
                if (((HdmiRecord) monitor.hdmiRecords.records.getLast()).timestampMillis - ((HdmiRecord) monitor.hdmiRecords.records.get(monitor.hdmiRecords.records.size() - 2)).timestampMillis > 500) {
                    HdmiMonitor.saveState("HDMI_IN_OUT_500", Boolean.FALSE);
                    monitor.reportHandler.post(new HdmiEventReporter(4));
                }
                monitor.rapidCount = 0;
                HdmiMonitor.reportingPaused = false;
                return;
            }
        }
    }
}
