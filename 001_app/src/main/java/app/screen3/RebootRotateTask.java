/*
 * Writes the hardware rotation property and, when dual-screen mode is on, the dual-screen portrait
 * flag. It then signals "rotate-screen" to the app's message callback and logs a reboot notice
 * naming the screen. Every property write happens before the message is sent.
 */
package app.screen3;

import android.os.SystemProperties;

import adb.SystemPropertiesModule;

import app.binding.ParcelDecoder;
import app.core.MessageCallback;
import app.util4.Helpers;
import sorting.ActionBuilder;

public final class RebootRotateTask implements Runnable {
    public final String rotation;
    public final SystemPropertiesModule propertyStore;
    public final int bothScreenMode;
    /**
     * Only its screenName is read, for the log line.
     */
    public final Tx3288Rotation screenInfo;

    public RebootRotateTask(SystemPropertiesModule systemPropertiesModule, String str, int i, Tx3288Rotation tx3288Rotation) {
        this.propertyStore = systemPropertiesModule;
        this.rotation = str;
        this.bothScreenMode = i;
        this.screenInfo = tx3288Rotation;
    }

    @Override
    public final void run() {
        String str = this.rotation;
        SystemPropertiesModule systemPropertiesModule = this.propertyStore;
        systemPropertiesModule.setProperty("persist.sf.hwrotation", str);
        // Applies only when persist.sys.bothscreen is true. Modes 2 and 4 set
        // persist.sys.both.portrait to true and modes 1 and 3 set it to false; any other mode
        // leaves it unchanged.
        if (SystemProperties.getBoolean("persist.sys.bothscreen", false)) {
            switch (this.bothScreenMode) {
                case 1:
                    systemPropertiesModule.setProperty("persist.sys.both.portrait", "false");
                    break;
                case 2:
                    systemPropertiesModule.setProperty("persist.sys.both.portrait", "true");
                    break;
                case 3:
                    systemPropertiesModule.setProperty("persist.sys.both.portrait", "false");
                    break;
                case 4:
                    systemPropertiesModule.setProperty("persist.sys.both.portrait", "true");
                    break;
            }
        }
        MessageCallback messageCallback = ActionBuilder.messageCallback;
        // With no callback set, no message is sent, but the log line below still runs.
        if (messageCallback != null) {
            messageCallback.onMessage("rotate-screen");
        }
        String concatThreeBuilt = Helpers.concatThreeBuilt("ScreenManager~ reboot device for ", this.screenInfo.screenName, " by rotate screen failed!");
        if (ParcelDecoder.hasLogger()) {
            ParcelDecoder.logVerbose("screen", null, concatThreeBuilt, null);
        }
    }
}
