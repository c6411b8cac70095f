/*
 * Event listener whose reaction to a state change depends on the mode fixed at construction. Only
 * state 3 triggers any work. Mode 0 writes a settings value through SettingsModule. Any other mode
 * logs a line when the logger is reachable, then asks NetworkChangeWorkaround to schedule a
 * network check.
 */
package app.ipc;

import com.dorsazo.server.ServerApp;

import adb.SettingsModule;

import app.pkg2.EventListener;
import app.binding.ParcelDecoder;
import app.network.NetworkChangeWorkaround;

public final class ModeChangeListener
implements EventListener {
    public final int mode;

    public ModeChangeListener(int mode) {
        this.mode = mode;
    }

    @Override
    public final void onChanged(int state) {
        switch(this.mode) {
            case 0: {
                boolean debugLogEnabled = ServerApp.debugLogEnabled;
                // Other state values leave this branch, and the default branch, without effect.
                if (state == 3) {
                    SettingsModule.getInstance().putSetting(2, "immersive_mode_confirmations", "confirmed");
                }
                return;
            }
            default: {
                if (state == 3) {
                    if (ParcelDecoder.ILoggerAccessible()) {
                        ParcelDecoder.ILoggerDebug("workaround", "NetworkChangeWorkaround~ magic shell state-connected");
                    }
                    NetworkChangeWorkaround.INSTANCE.scheduleNetworkCheck();
                }
                return;
            }
        }
    }

}
