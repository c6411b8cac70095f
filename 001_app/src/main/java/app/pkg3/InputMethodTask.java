package app.pkg3;

import adb.SettingsModule;
import app.binding.ParcelDecoder;

public final class InputMethodTask implements Runnable {
    public final String inputMethod;
    public final SettingsModule settings;
    public final int mode;

    public InputMethodTask(SettingsModule settings, String inputMethod, int mode) {
        this.mode = mode;
        this.settings = settings;
        this.inputMethod = inputMethod;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Both modes write the same value to default_input_method and enabled_input_methods under
        // setting type 2. The mode only selects the log wording.
        switch (this.mode) {
            case 0:
                SettingsModule systemSettings = this.settings;
                String str = this.inputMethod;
                String replacement = str;
                // The default is set first. The enabled list then becomes exactly this single
                // value.
                systemSettings.putSetting(2, "default_input_method", replacement);
                systemSettings.putSetting(2, "enabled_input_methods", replacement);
                String msg = "Clearup input method: " + str;
                // With no logger installed, the settings still change but nothing is logged.
                if (ParcelDecoder.hasLogger()) {
                    String tag = "PkgManager";
                    ParcelDecoder.logWarning(tag, null, msg, null);
                }
                return;
            default:
                SettingsModule systemSettings2 = this.settings;
                String str2 = this.inputMethod;
                String replacement2 = str2;
                systemSettings2.putSetting(2, "default_input_method", replacement2);
                systemSettings2.putSetting(2, "enabled_input_methods", replacement2);
                String msg2 = "Setup input method: ".concat(str2);
                if (ParcelDecoder.hasLogger()) {
                    String tag2 = "PkgManager";
                    ParcelDecoder.logWarning(tag2, null, msg2, null);
                }
                return;
        }
    }
}
