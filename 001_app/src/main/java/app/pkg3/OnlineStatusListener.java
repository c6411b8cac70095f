package app.pkg3;

import app.bridge.AuthInfo;
import app.runtime.BaseModule;
import app.screen3.ScreenManager;

public final class OnlineStatusListener extends AuthInfo {
    public final BaseModule module;
    public final int mode;

    public OnlineStatusListener(BaseModule nativeDynamicBitmap, int notActive) {
        this.mode = notActive;
        this.module = nativeDynamicBitmap;
    }

    @Override // app.bridge.AuthInfo
    public final void onStatusCode(int i) {
        // A nonzero mode casts module to ScreenManager, and mode 0 casts it to PkgManager. A
        // mismatch throws ClassCastException.
        if (this.mode != 0) {
            ScreenManager screenManager = (ScreenManager) this.module;
            if (i == 5) {
                screenManager.requestScreenInfo("im-online");
                return;
            } else {
                return;
            }
        }
        PkgManager entryAuthenticator = (PkgManager) this.module;
        // Only status 5 triggers work. All three rechecks run, each tagged "im-online".
        if (i == 5) {
            entryAuthenticator.recheckApkUpdate("im-online");
            entryAuthenticator.recheckRomUpdate("im-online");
            entryAuthenticator.recheckWhiteList("im-online");
        }
    }
}
