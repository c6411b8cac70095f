package com.dorsazo.server.ui;

import compat.PermissionRequester;

import sorting.ActionBuilder;

import app.core.GrantPermissionModule;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;


public class GrantPermissionActivity extends Activity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GrantPermissionModule module = ActionBuilder.getGrantPermissionModule();
        // Runtime permission requests exist only from API 23 on
        if (!module.isInited() && Build.VERSION.SDK_INT >= 23) {
            module.setActivity(this);
            String[] permissions = module.getGrantedPermissions();
            // A null permission list skips the request, but the activity still finishes.
            if (permissions != null) {
                PermissionRequester.requestPermissions(this, permissions);
            }
        }
        // Finishes right away, whether or not a request was started.
        finish();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The result arrays are not read; the module rechecks permissions itself.
        ActionBuilder.getGrantPermissionModule().checkPermission2(java.util.Collections.<String>emptyList());
    }
}
