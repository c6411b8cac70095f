package app.pkg3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import app.job.FunctionTask;
import app.job.MessageLoop;
import app.netcore2.ReferenceInvoker;
import app.runtime.AppGlobals;

public final class TimeChangeReceiver extends BroadcastReceiver {
    public final PkgManager pkgManager;
    public final int mode;

    public TimeChangeReceiver(PkgManager pkgManager, int notActive) {
        this.mode = notActive;
        this.pkgManager = pkgManager;
    }

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        // Mode 0 reacts only to clock changes. Any other mode posts updateDebugH5Package whatever
        // the intent holds.
        switch (this.mode) {
            case 0:
                if (intent != null) {
                    String str = intent.getAction();
                    if (str != null) {
                        if (!TextUtils.isEmpty(str)) {
                            // Only wall-clock and time-zone changes reschedule. A null intent or a
                            // null or empty action is ignored.
                            boolean z = "android.intent.action.TIME_SET".equals(str) || "android.intent.action.TIMEZONE_CHANGED".equals(str);
                            if (z) {
                                PkgManager pkgManager = this.pkgManager;
                                pkgManager.scheduleInstall2();
                            }
                        }
                    }
                }
                return;
            default:
                MessageLoop guvScope = AppGlobals.getApiScope();
                // Calls pkgManager.updateDebugH5Package() through a reference invoker. It runs
                // later on the API scope loop, not inside onReceive.
                ReferenceInvoker referenceInvoker = new ReferenceInvoker(0, this.pkgManager, PkgManager.class, "updateDebugH5Package", "updateDebugH5Package()V", 0, 23);
                guvScope.post(new FunctionTask(referenceInvoker));
                return;
        }
    }
}
