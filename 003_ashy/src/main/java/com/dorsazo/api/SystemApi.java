/*
 * Contract for system-level operations: capture, power, app install and removal, named system
 * functions, accessibility, permissions, the power whitelist, system controls and properties.
 * Quick operations answer with a boolean or a value. screenrecord, installApp and uninstallApp
 * return an AsyncResult whose error type is IOException or ExecuteException. EMPTY implements
 * every method by calling the SystemApiDefaults method of the same name, passing itself as api,
 * and ApiBroker.EMPTY serves it for "system".
 */
package com.dorsazo.api;

import android.content.ComponentName;

import java.io.File;
import java.io.IOException;
import java.util.List;

public interface SystemApi extends OpenApi {

    /**
     * Success is reported only as a boolean, with no reason given on failure.
     */
    boolean screenshot(File target, int width, int height, long timeLimitMs);
    /**
     * The outcome is read through waitResult or a listener. From EMPTY it is AsyncResult.EMPTY, so
     * waitResult returns null and no listener fires.
     */
    AsyncResult<File, IOException> screenrecord(File target, int bitRate, int width, int height, int timeLimitMs);

    boolean reboot(boolean recovery);
    boolean shutdown(boolean recovery);

    boolean wakeUp(long fromMs);
    boolean gotoSleep(long fromMs);

    /**
     * A failure carries an ExecuteException code such as RESULT_INVALID_APK. The value type is
     * Void, so success brings only a null value.
     */
    AsyncResult<Void, ExecuteException> installApp(File apkFile, int flags);
    AsyncResult<Void, ExecuteException> uninstallApp(String pkg, int flags);

    /**
     * Functions are named by plain strings; no set of valid names is defined here.
     */
    boolean enableSystemFunction(String name, boolean enable);
    boolean isSystemFunctionEnable(String name);
    boolean enableAccessibility(ComponentName service, boolean enable);
    boolean grantRuntimePermission(String pkg, String perm);
    boolean addPowerWhitelist(String pkg);
    boolean removePowerWhitelist(String pkg);
    /**
     * From EMPTY this is an immutable empty list.
     */
    List<String> getPowerWhitelist();

    /**
     * EMPTY answers -1 for any key, which callers cannot tell apart from a stored -1.
     */
    int getSystemControl(String key);
    boolean setSystemControl(String key, int value);
    String getProp(String key, String def);
    String getMac();

    /**
     * Every override only forwards to SystemApiDefaults, so EMPTY holds no state and reports
     * false, null, -1, an empty list or AsyncResult.EMPTY. The defaults return raw types, so the
     * generic results here come from unchecked conversions.
     */
    SystemApi EMPTY = new SystemApi() {
        @Override
        public boolean screenshot(File target, int width, int height, long timeLimitMs) {
            return SystemApiDefaults.screenshot(this, target, width, height, timeLimitMs);
        }

        @Override
        public AsyncResult<File, IOException> screenrecord(File target, int bitRate, int width, int height, int timeLimitMs) {
            return SystemApiDefaults.screenrecord(this, target, bitRate, width, height, timeLimitMs);
        }

        @Override
        public boolean reboot(boolean recovery) {
            return SystemApiDefaults.reboot(this, recovery);
        }

        @Override
        public boolean shutdown(boolean recovery) {
            return SystemApiDefaults.shutdown(this, recovery);
        }

        @Override
        public boolean wakeUp(long fromMs) {
            return SystemApiDefaults.wakeUp(this, fromMs);
        }

        @Override
        public boolean gotoSleep(long fromMs) {
            return SystemApiDefaults.gotoSleep(this, fromMs);
        }

        @Override
        public AsyncResult<Void, ExecuteException> installApp(File apkFile, int flags) {
            return SystemApiDefaults.installApp(this, apkFile, flags);
        }

        @Override
        public AsyncResult<Void, ExecuteException> uninstallApp(String pkg, int flags) {
            return SystemApiDefaults.uninstallApp(this, pkg, flags);
        }

        @Override
        public boolean enableSystemFunction(String name, boolean enable) {
            return SystemApiDefaults.enableSystemFunction(this, name, enable);
        }

        @Override
        public boolean isSystemFunctionEnable(String name) {
            return SystemApiDefaults.isSystemFunctionEnable(this, name);
        }

        @Override
        public boolean enableAccessibility(ComponentName service, boolean enable) {
            return SystemApiDefaults.enableAccessibility(this, service, enable);
        }

        @Override
        public boolean grantRuntimePermission(String pkg, String perm) {
            return SystemApiDefaults.grantRuntimePermission(this, pkg, perm);
        }

        @Override
        public boolean addPowerWhitelist(String pkg) {
            return SystemApiDefaults.addPowerWhitelist(this, pkg);
        }

        @Override
        public boolean removePowerWhitelist(String pkg) {
            return SystemApiDefaults.removePowerWhitelist(this, pkg);
        }

        @Override
        public List<String> getPowerWhitelist() {
            return SystemApiDefaults.getPowerWhitelist(this);
        }

        @Override
        public int getSystemControl(String key) {
            return SystemApiDefaults.getSystemControl(this, key);
        }

        @Override
        public boolean setSystemControl(String key, int value) {
            return SystemApiDefaults.setSystemControl(this, key, value);
        }

        @Override
        public String getProp(String key, String def) {
            // Yields null for every key, whatever def is.
            return SystemApiDefaults.getProp(this, key, def);
        }

        @Override
        public String getMac() {
            return SystemApiDefaults.getMac(this);
        }
    };
}
