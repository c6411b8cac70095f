package app.core;

import adb.ValbeRenClient;
import app.runtime.BaseModule;

/**
 * Holds the fixed launcher and settings package lists. Its init runs only after the shell
 * connects.
 */
public final class WhitelistedApps extends BaseModule {
    public static final String[] launcherPackages = new String[] { "com.dorsazo.launch" };
    public static final String[] settingsPackages = new String[] { "com.android.settings" };
    public static final WhitelistedApps INSTANCE = new WhitelistedApps();

    @Override
    public void init() {
        ValbeRenClient.runWhenConnected(new StabilizeTask(this, 0));
    }
}
