/*
 * A FunctionBinding whose apply runs one of several actions chosen by kind. These actions retry a
 * service connection after a connect timeout, collect interface addresses for display, open the
 * system settings screen, and toggle the debug flag of a KeySequenceHandler. Each branch casts the
 * target to its own type and the decoder to SimpleState.
 */
package app.pkg2;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.widget.Toast;

import app.binding.FunctionBinding;
import app.binding.ParcelDecoder;
import app.binding.SimpleState;
import app.media.KeySequenceHandler;
import app.runtime.AppGlobals;
import com.dorsazo.server.R;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;

public final class TaskAction extends FunctionBinding {
    /**
     * Fixed by the constructor; values above 4 take the default branch.
     */
    public final int kind;

    @Override
    public final Object apply(Object target, ParcelDecoder decoder) {
        switch (kind) {
            case 0: {
                ServiceConnector self = (ServiceConnector) target;
                SimpleState state = (SimpleState) decoder;
                // The check and transition happen under the connector's lock: the retry task is
                // cleared, and only state 2 moves to 1, so a timeout arriving after the state
                // changed does nothing further.
                synchronized (self) {
                    self.retryTask = null;
                    if (self.state != 2) {
                        return null;
                    }
                    self.state = 1;
                }
                // Logging and reconnectIfNeeded run after the lock is released.
                if (ParcelDecoder.hasLogger()) {
                    ParcelDecoder.logWarning(self.logTag, null, "%s~ didConnectServiceTimeout, may be reconnect...", self.logPrefix);
                }
                self.reconnectIfNeeded();
                return null;
            }
            case 1: {
                KeySequenceHandler self = (KeySequenceHandler) target;
                SimpleState state = (SimpleState) decoder;
                self.getClass();
                return null;
            }
            case 2: {
                KeySequenceHandler self = (KeySequenceHandler) target;
                SimpleState state = (SimpleState) decoder;
                // Does nothing while the handler's enabled flag is off.
                if (!self.enabled) {
                    return null;
                }
                ArrayList arrayList = new ArrayList();
                // For each interface, the first non-loopback address whose text is at most 24
                // characters adds two entries, the name with a colon and the address; wlan
                // interfaces get the SSID in parentheses when one is reported.
                try {
                    WifiManager wifiManager = (WifiManager) AppGlobals.getAppContext().getSystemService("wifi");
                    Enumeration<NetworkInterface> enumNetworkInterfaces = NetworkInterface.getNetworkInterfaces();
                    while (enumNetworkInterfaces.hasMoreElements()) {
                        NetworkInterface networkInterface = enumNetworkInterfaces.nextElement();
                        Enumeration<InetAddress> enumInetAddress = networkInterface.getInetAddresses();
                        while (enumInetAddress.hasMoreElements()) {
                            InetAddress inetAddress = enumInetAddress.nextElement();
                            if (!inetAddress.isLoopbackAddress()) {
                                if (inetAddress.getHostAddress().length() <= 24) {
                                    String nameInterface = networkInterface.getDisplayName();
                                    if (nameInterface.startsWith("wlan") && wifiManager != null) {
                                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                                        if (wifiInfo != null && !TextUtils.isEmpty(wifiInfo.getSSID())) {
                                            nameInterface = nameInterface + " (" + wifiInfo.getSSID() + ")";
                                        }
                                    }
                                    arrayList.add(nameInterface + ":");
                                    arrayList.add(inetAddress.getHostAddress());
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception ends the scan but keeps the entries gathered so far.
                    e.printStackTrace();
                }
                if (!arrayList.isEmpty()) {
                    String[] descArray = (String[]) arrayList.toArray(new String[arrayList.size()]);
                    self.inflateLayout();
                    throw null;
                }
                self.inflateLayout();
                throw null;
            }
            case 3: {
                final KeySequenceHandler self = (KeySequenceHandler) target;
                SimpleState state = (SimpleState) decoder;
                if (self.enabled) {
                    // Timestamp uses a fixed English locale, with hyphens between the time fields.
                    String timestampString = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.ENGLISH).format(Long.valueOf(System.currentTimeMillis()));
                    self.inflateLayout();
                    throw null;
                }
                return null;
            }
            case 4: {
                KeySequenceHandler self = (KeySequenceHandler) target;
                SimpleState state = (SimpleState) decoder;
                self.getClass();
                Context context = AppGlobals.getAppContext();
                Intent intent = context.getPackageManager().getLaunchIntentForPackage("3part:com.android.settings/.Settings,com.dorsazo.settings,com.dorsazo.leansettings");
                // A null launch intent and a launch that throws both show the same failure toast;
                // duration 0 is Toast.LENGTH_SHORT.
                if (intent == null) {
                    Toast.makeText(AppGlobals.getAppContext(), R.string.toast_enter_settings_failed, 0).show();
                } else {
                    try {
                        intent.putExtra("isTerminalTate", true);
                        context.startActivity(intent);
                    } catch (Exception e) {
                        Toast.makeText(AppGlobals.getAppContext(), R.string.toast_enter_settings_failed, 0).show();
                    }
                }
                return null;
            }
            default: {
                KeySequenceHandler self = (KeySequenceHandler) target;
                SimpleState state = (SimpleState) decoder;
                // XOR with true inverts the flag, and the toast text is chosen from the new value.
                self.enabled = self.enabled ^ true;
                String message = AppGlobals.getAppContext().getString(self.enabled ? R.string.toast_debug_enabled : R.string.toast_debug_disabled);
                self.inflateLayout();
                throw null;
            }
        }
    }

    /**
     * kind selects the branch in apply.
     */
    public TaskAction(Class targetClass, String name, int kind) {
        super(targetClass, name);
        this.kind = kind;
    }
}
