/*
 * Shows an error screen when the device MAC address is reported as changed. init registers an
 * "error" command in the "tester" group and installs a MacChangeHandler on the fetcher returned by
 * ParcelDecoder.getServiceRegistry. showMacChangeError stores the error config and then launches
 * the error activity.
 */
package monitor;

import com.dorsazo.server.monitor.ActivityError;

import adb.RuntimeModule;
import app.binding.ParcelDecoder;
import app.command.CommandRegistry;
import app.lang.LazyValue;
import app.im.ServiceFactory;
import app.runtime.AppGlobals;
import app.runtime.BaseModule;
import app.screen3.ScreenManager;
import app.util.StringFormat;
import app.util4.Helpers;
import app.netcore2.WifiMacFetcher;

public final class MacChangeErrorModule extends BaseModule {
    public static final LazyValue defaultSpec = new LazyValue(new ServiceFactory(9));
    public final ScreenManager service = ScreenManager.getInstance();

    public final void showMacChangeError() {
        // Stores error_show_info with code 18603 and the message "mac changed" before the activity
        // is launched.
        this.service.setConfig("error_show_info", StringFormat.wrapInt(1, "{\"enable\":", ", \"code\":18603, \"msg\":\"mac changed\"}"));
        String[] command = new String[1];
        String component = Helpers.concat3(AppGlobals.getPackageName(), "/", ActivityError.class.getName());
        RuntimeModule shell = RuntimeModule.getInstance();
        // Launches the activity through an "am start package/class" shell command run by
        // RuntimeModule rather than through an Intent.
        command[0] = Helpers.concatTwo("am start ", component);
        shell.runShellCommand(command);
    }

    @Override
    public final void init() {
        markInited();
        CommandRegistry.INSTANCE.group("tester").register(new ShellCommandHandler("error", "Test or clear mac change error", new String[]{"error <clearMacError>", "clearMacError: clear mac changed error(UI shows error code 18603)"}, 0));
        WifiMacFetcher fetcher = ParcelDecoder.getServiceRegistry();
        fetcher.macChangeListener = new MacChangeHandler(this);
    }
}
