/*
 * Wraps the remote control service for backlight, color temperature, boot environment and LED
 * power calls. The constructor connects once, and every public method runs under the shared lock.
 * The getters and setBacklight return a default (-1 or an empty string) when no service is held,
 * and they log a RemoteException instead of throwing it. A JalbeViaDeathRecipient clears service
 * under the same lock when the remote side dies, and connectToProxy, the only place that connects,
 * is called only from the constructor.
 */
package jalbevia;

import hal.ControlStub;
import hal.RemoteHandle;

import app.profile.install.MultiDispatcher;

import android.os.RemoteException;
import android.util.Log;

import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.Set;

public final class JalbeViaManager {

    // Our connection to the proxy
    public RemoteHandle service = null;

    // Guards connections to the service proxy
    public final Object lock = new Object();
    private Set<String> listenerList = new HashSet<>();

    public JalbeViaManager() {
        synchronized (lock) {
            connectToProxy();
        }
    }

    private void connectToProxy() {
        // An existing proxy is kept, so a repeated call does not link a second death recipient.
        if (service != null) {
            return;
        }

        try {
            RemoteHandle remoteHandle = RemoteHandle.getService();
            // service is set before linkToDeath, so a RemoteException while linking keeps the
            // proxy without any death notification.
            service = remoteHandle;

            ((ControlStub) remoteHandle).remote.linkToDeath(new JalbeViaDeathRecipient(this), 1000L);

        } catch (NoSuchElementException e) {
            // On either failure service stays null, and the calls below fall back to their
            // defaults.
            Log.e("JalbeViaManager", "connectToProxy: system control service not found."
                    + " Did the service fail to start?", e);
        } catch (RemoteException e) {
            Log.e("JalbeViaManager", "connectToProxy: system control service not responding", e);
        }
    }

    public int getBacklight() {
        // -1 is returned both when disconnected and when the remote call fails, so callers cannot
        // tell these cases apart.
        int ret = -1;
        synchronized (lock) {
            if (service == null) {
                return ret;
            }
            try {
                ret = ((ControlStub) service).getBacklight();
            } catch (RemoteException e) {
                String str = "GetBacklight:" + e;
                Log.e("JalbeViaManager", str);
            }
        }

        return ret;
    }

    public int getColorTemperature() {
        int ret = -1;
        synchronized (lock) {
            if (service == null) {
                return ret;
            }
            try {
                ret = ((ControlStub) service).getColorTemperature();
            } catch (RemoteException e) {
                String str = "GetColorTemperature:" + e;
                Log.e("JalbeViaManager", str);
            }
        }
        return ret;
    }

    public int setBacklight(int brightness) {
        int ret = -1;
        synchronized (lock) {
            if (service == null) {
                return ret;
            }
            try {
                ret = ((ControlStub) service).setBacklight(brightness);
            } catch (RemoteException e) {
                String str = "SetBacklight:" + e;
                Log.e("JalbeViaManager", str);
            }
        }

        return ret;
    }

    public String getBootenv(String key) {
        String info = "";
        synchronized (lock) {
            if (service == null) {
                return info;
            }
            // The remote call fills this dispatcher through the JalbeViaHolder, and its delegate
            // is then read as the value.
            MultiDispatcher dispatcher = new MultiDispatcher((byte) 0, 9);
            try {
                ((ControlStub) service).getBootenv(key, new JalbeViaHolder(dispatcher));
                // If the callback stored nothing, the cast yields null, so info becomes null and
                // not the empty default.
                info = (String) dispatcher.delegate;
            } catch (RemoteException e) {
                String str = "getBootenv:" + e;
                Log.e("JalbeViaManager", str);
            }
        }

        return info;
    }

    public void setLedPowerCtrl(int gpioNum, int ctrlValue) {
        synchronized (lock) {
            // There is no null check here: with no service the call throws NullPointerException,
            // which the broad catch logs.
            try {
                ((ControlStub) service).setLedPowerCtrl(gpioNum, ctrlValue);
            } catch (Exception e) {
                String str = "setLedPowerCtrl:" + e;
                Log.e("JalbeViaManager", str);
            }
        }
    }
}
