package compat;

import android.app.Activity;
import android.os.Build;

/** Asks for runtime permissions from an activity (API 23+); the answer reaches its onRequestPermissionsResult. */
public final class PermissionRequester {
    public static final int REQUEST_CODE = 1;

    private PermissionRequester() {}

    public static void requestPermissions(Activity activity, String[] permissions) {
        if (Build.VERSION.SDK_INT >= 23 && permissions != null && permissions.length > 0) {
            activity.requestPermissions(permissions, REQUEST_CODE);
        }
    }
}
