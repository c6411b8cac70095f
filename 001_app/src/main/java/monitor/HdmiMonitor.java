/*
 * Watches HDMI plug and USB media mount broadcasts, keeps a bounded history of HDMI records, and
 * posts reports to a dedicated handler thread. init wires things up in order: it binds a key-value
 * entry, creates the date format, starts the "hdmi_report" thread, registers usbReceiver for both
 * filters and adds an IM state listener, all before marking itself inited. Flags that must survive
 * a restart, such as USB_State_Save, live in the "HDMI_State_Save" preferences through loadState
 * and saveState. Static fields hold the shared instance, a pause flag, and USB payloads whose send
 * failed.
 */
package monitor;

import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import app.bridge.ImEventRelay;
import app.im.ImManager;
import app.binding.BoundFunction;
import app.binding.ParcelDecoder;
import app.binding.PairState;
import app.ipc.SystemEventReceiver;
import app.runtime.AppGlobals;
import app.runtime.BaseModule;
import dorsazo.client.KeyValueStore;
import dorsazo.client.PayloadSerializer;

public final class HdmiMonitor extends BaseModule {
    /**
     * Shared across instances; init passes it into the binding for the "Hdmi_Status" key.
     */
    public static final CallbackDispatcher didReadProperty = new CallbackDispatcher(HdmiMonitor.class, "didRead", 0);
    public static HdmiMonitor instance;
    /**
     * Cleared by HdmiTimeoutTask when its 500 ms check runs.
     */
    public static boolean reportingPaused;
    /**
     * JSON payloads from USB status reports whose send threw. MonitorBackgroundTask resends only
     * the newest one.
     */
    public static final ArrayList pendingUsbStates = new ArrayList<>();
    public HdmiRecordQueue hdmiRecords;
    public HdmiRecordQueue hdmiRecordsBackup;
    /**
     * Counts isRapidFlicker calls that saw the newest two records under 500 ms apart.
     * HdmiTimeoutTask resets it to 0.
     */
    public int rapidCount;
    public SimpleDateFormat dateFormat;
    public PayloadSerializer dataStore;
    public Handler reportHandler;
    public String lastEvent;
    /**
     * Set to 1 once the HDMI-out timeout event has been posted and 0 otherwise, so the event is
     * posted only once per outage.
     */
    public int timeoutState;
    public SystemEventReceiver usbReceiver;
    public boolean stateLocked;
    public boolean usbMediaPresent;

    /**
     * The default is always Boolean.FALSE, so the type test always picks the Boolean branch. The
     * result is the stored boolean, or false when the key is missing.
     */
    public static Object loadState(String key) {
        Boolean defaultValue = Boolean.FALSE;
        String type = defaultValue.getClass().getSimpleName();
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences prefs = AppGlobals.getAppContext().getSharedPreferences("HDMI_State_Save", 0);
        if (type.equals("String")) {
            return prefs.getString(key, (String) (Object) defaultValue);
        } else if (type.equals("Integer")) {
            return Integer.valueOf(prefs.getInt(key, (Integer) (Object) defaultValue));
        } else {
            if (type.equals("Long")) {
                return Long.valueOf(prefs.getLong(key, (Long) (Object) defaultValue));
            }
            if (type.equals("Float")) {
                return Float.valueOf(prefs.getFloat(key, (Float) (Object) defaultValue));
            }
            if (type.equals("Boolean")) {
                return Boolean.valueOf(prefs.getBoolean(key, defaultValue.booleanValue()));
            }
            return null;
        }
    }

    /**
     * The value must be non-null because getClass is called on it. With a Boolean parameter the
     * type is always "Boolean", so one boolean is written. apply saves asynchronously without
     * blocking the caller.
     */
    public static void saveState(String key, Boolean value) {
        String type = value.getClass().getSimpleName();
        SharedPreferences.Editor prefsEditor = AppGlobals.getAppContext().getSharedPreferences("HDMI_State_Save", 0).edit();
        if (type.equals("String")) {
            prefsEditor.putString(key, (String) (Object) value);
        } else if (type.equals("Integer")) {
            prefsEditor.putInt(key, (Integer) (Object) value);
        } else if (type.equals("Long")) {
            prefsEditor.putLong(key, (Long) (Object) value);
        } else if (type.equals("Float")) {
            prefsEditor.putFloat(key, (Float) (Object) value);
        } else if (type.equals("Boolean")) {
            prefsEditor.putBoolean(key, value.booleanValue());
        }
        prefsEditor.apply();
    }

    /**
     * Returns false until the queue holds 10 records. After that, each call compares only the
     * newest two timestamps and adds one to rapidCount when they are under 500 ms apart; for
     * example, 1000 and 1300 ms differ by 300 and count. From the fifth counted call it returns
     * true until rapidCount is reset.
     */
    public final boolean isRapidFlicker() {
        HdmiRecordQueue queue = hdmiRecords;
        if (queue.records.size() < 10) {
            return false;
        }
        if (((HdmiRecord) queue.records.getLast()).timestampMillis - ((HdmiRecord) queue.records.get(queue.records.size() - 2)).timestampMillis < 500) {
            this.rapidCount++;
        }
        return this.rapidCount >= 5;
    }

    @Override
    public final void init() {
        KeyValueStore.keyValueStore().bind("Hdmi_Status", dataStore, new BoundFunction(didReadProperty, this, new PairState(0), 0));
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        HandlerThread handlerThread = new HandlerThread("hdmi_report");
        handlerThread.start();
        // Tasks posted here run on the "hdmi_report" looper, so their network and preference work
        // stays off the caller's thread.
        reportHandler = new Handler(handlerThread.getLooper());
        IntentFilter usbFilter = new IntentFilter();
        usbFilter.addAction("android.intent.action.MEDIA_MOUNTED");
        usbFilter.addAction("android.intent.action.MEDIA_UNMOUNTED");
        // Media mount intents carry file: URIs, and a filter without a data scheme would match
        // none of them.
        usbFilter.addDataScheme("file");
        IntentFilter hdmiFilter = new IntentFilter();
        hdmiFilter.addAction("android.intent.action.HDMI_PLUGGED");
        AppGlobals.getAppContext().registerReceiver(usbReceiver, usbFilter);
        // The same receiver is registered once per filter, so it gets both media and HDMI
        // broadcasts.
        AppGlobals.getAppContext().registerReceiver(usbReceiver, hdmiFilter);
        ImManager.getInstance().addStateListener(new ImEventRelay(2, this));
        markInited();
        // USB_State_Save is set to true when a USB report send fails. If it is true and no media
        // is present now, a USB status report built with false is posted.
        boolean lastUsbState = ((Boolean) loadState("USB_State_Save")).booleanValue();
        ParcelDecoder.logWarning("HdmiMonitor", null, "[checkUsbMediaDeviceAgain()][lastUsbState]" + lastUsbState, null);
        if (lastUsbState && ! usbMediaPresent) {
            if (reportHandler == null) {
                ParcelDecoder.logVerbose("HdmiMonitor", null, "[checkUsbMediaDeviceAgain()][reportHandler Is Null]", null);
            } else {
                ParcelDecoder.logWarning("HdmiMonitor", null, "[checkUsbMediaDeviceAgain()][UsbMediaDevice Is't Exit]", null);
                reportHandler.post(new HdmiReportTask(false));
            }
        }
    }
}
