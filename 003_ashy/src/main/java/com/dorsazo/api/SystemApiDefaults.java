/*
 * Static inert fallbacks used by SystemApi.EMPTY. Every method ignores its arguments and returns a
 * fixed value: false for booleans, the shared AsyncResult.EMPTY for asynchronous work, an
 * immutable empty list, -1 for getSystemControl and null for strings.
 */
package com.dorsazo.api;

import android.content.ComponentName;

import java.io.File;
import java.util.Collections;
import java.util.List;

public abstract class SystemApiDefaults {

    public static boolean screenshot(SystemApi api, File target, int width, int height, long timeLimitMs) {
        return false;
    }

    /**
     * All three asynchronous methods hand out the same shared EMPTY instance. Calling cancel on it
     * changes nothing that another holder could see.
     */
    public static AsyncResult screenrecord(SystemApi api, File target, int width, int height, int bitRate, int timeLimitMs) {
        return AsyncResult.EMPTY;
    }

    public static boolean reboot(SystemApi api, boolean recovery) {
        return false;
    }

    public static boolean shutdown(SystemApi api, boolean recovery) {
        return false;
    }

    public static boolean wakeUp(SystemApi api, long fromMs) {
        return false;
    }

    public static boolean gotoSleep(SystemApi api, long fromMs) {
        return false;
    }

    public static AsyncResult installApp(SystemApi api, File apkFile, int flags) {
        return AsyncResult.EMPTY;
    }

    public static AsyncResult uninstallApp(SystemApi api, String pkg, int flags) {
        return AsyncResult.EMPTY;
    }

    public static boolean enableSystemFunction(SystemApi api, String name, boolean enable) {
        return false;
    }

    public static boolean isSystemFunctionEnable(SystemApi api, String name) {
        return false;
    }

    public static boolean enableAccessibility(SystemApi api, ComponentName service, boolean enable) {
        return false;
    }

    public static boolean grantRuntimePermission(SystemApi api, String pkg, String perm) {
        return false;
    }

    public static boolean addPowerWhitelist(SystemApi api, String pkg) {
        return false;
    }

    public static boolean removePowerWhitelist(SystemApi api, String pkg) {
        return false;
    }

    public static List getPowerWhitelist(SystemApi api) {
        // Collections.EMPTY_LIST rejects add and remove with UnsupportedOperationException.
        return Collections.EMPTY_LIST;
    }

    public static int getSystemControl(SystemApi api, String key) {
        return -1;
    }

    public static boolean setSystemControl(SystemApi api, String key, int value) {
        return false;
    }

    /**
     * def is ignored, so null comes back even when a default is supplied.
     */
    public static String getProp(SystemApi api, String key, String def) {
        return null;
    }

    public static String getMac(SystemApi api) {
        return null;
    }

    public static String dumpMemInfo(SystemApi api) {
        return null;
    }

    public static String dumpCpuInfo(SystemApi api) {
        return null;
    }
}
