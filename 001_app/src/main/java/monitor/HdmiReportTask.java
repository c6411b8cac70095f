/*
 * Sends one status report for this screen to the report_app_status endpoint. Kind 0 comes from the
 * no-argument constructor and kind 1 from the boolean one. Within each kind, demoMode picks
 * between two fixed status code strings. Both kinds send the screen key, creation time in epoch
 * seconds, package name, status code and version. Nothing is sent when there is no screen info yet
 * or the JSON cannot be built. Only kind 1 keeps a failed send: it queues the payload in
 * HdmiMonitor.pendingUsbStates and sets USB_State_Save.
 */
package monitor;

import com.dorsazo.data.ScreenInfo;

import org.json.JSONException;
import org.json.JSONObject;

import services.AppInfo;
import app.binding.ParcelDecoder;
import app.profile.install.MultiDispatcher;
import app.netcore.NetCore;
import app.netcore.ErrorHandler;
import app.netcore.NetCoreException;
import app.runtime.AppGlobals;
import app.screen3.ScreenManager;

public final class HdmiReportTask implements Runnable {
    public final int kind;
    /**
     * Set by the boolean constructor; for kind 0 it stays false unless a caller assigns it.
     */
    public boolean demoMode;

    public HdmiReportTask() {
        this.kind = 0;
    }

    @Override
    public final void run() {
        String str;
        switch (kind) {
            case 0: {
                JSONObject object = new JSONObject();
                try {
                    ScreenInfo info = ScreenManager.getInstance().getScreenInfo();
                    // Without screen info there is no screen key, so the report is dropped rather
                    // than sent without one.
                    if (info == null) {
                        str = null;
                    } else {
                        object.put("screen_key", info.key);
                        // Epoch seconds as a double.
                        object.put("created_time", System.currentTimeMillis() / 1000.0);
                        object.put("app_name", AppGlobals.getPackageName());
                        if (demoMode) {
                            object.put("status_code", "4200200000011003");
                        } else {
                            object.put("status_code", "1200200000011003");
                        }
                        object.put("version", AppInfo.versionName);
                        str = object.toString();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    str = null;
                }
                // The payload is logged even when it is null, before the null check.
                ParcelDecoder.logWarning("HdmiMonitor", null, "[ReportHdmiDemoStatusTask][Msg]" + str, null);
                if (str == null) {
                    ParcelDecoder.logVerbose("HdmiMonitor", null, "[ReportHdmiDemoStatusTask][Demo:sendData Is Null]", null);
                    return;
                }
                try {
                    // lets the catch below compile: the call may throw NetCoreException without declaring it
                    if (false) {
                        throw (NetCoreException) null;
                    }
                    // ReportCallback(0) receives the reply. A NetCoreException here is only
                    // printed, so a failed kind 0 report is not kept for a retry.
                    NetCore.get().getApi("/geo/api_digital_signage/json", "report_app_status", str, new ReportCallback(0), ErrorHandler.cache);
                } catch (NetCoreException e4) {
                    e4.printStackTrace();
                }
                return;
            }
            default: {
                JSONObject object = new JSONObject();
                try {
                    ScreenInfo info = ScreenManager.getInstance().getScreenInfo();
                    if (info == null) {
                        str = null;
                    } else {
                        object.put("screen_key", info.key);
                        object.put("created_time", System.currentTimeMillis() / 1000.0);
                        object.put("app_name", AppGlobals.getPackageName());
                        if (demoMode) {
                            object.put("status_code", "1200200000020001");
                        } else {
                            object.put("status_code", "4200200000020001");
                        }
                        object.put("version", AppInfo.versionName);
                        str = object.toString();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    str = null;
                }
                ParcelDecoder.logWarning("HdmiMonitor", null, "[ReportUsbMediaStatusTask][Msg]" + str, null);
                if (str == null) {
                    ParcelDecoder.logVerbose("HdmiMonitor", null, "[ReportUsbMediaStatusTask][Demo:sendData Is Null]", null);
                    return;
                }
                try {
                    // lets the catch below compile: the call may throw NetCoreException without declaring it
                    if (false) {
                        throw (NetCoreException) null;
                    }
                    NetCore.get().getApi("/geo/api_digital_signage/json", "report_app_status", str, new MultiDispatcher(14, this), ErrorHandler.cache);
                } catch (NetCoreException e7) {
                    e7.printStackTrace();
                    // Queues the payload for MonitorBackgroundTask kind 0, which resends the last
                    // queued entry. Also saves the flag that HdmiMonitor.init checks on its next
                    // start.
                    ParcelDecoder.logError("HdmiMonitor", null, "[ReportUsbMediaStatusTask][NetCore Error,Add List Wait Fot NetWork Ready]", null);
                    HdmiMonitor.pendingUsbStates.add(str);
                    HdmiMonitor.saveState("USB_State_Save", Boolean.TRUE);
                }
                return;
            }
        }
    }

    public HdmiReportTask(boolean status) {
        this.kind = 1;
        this.demoMode = status;
    }
}
