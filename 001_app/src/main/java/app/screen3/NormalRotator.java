/*
 * Rotates one screen through the window manager, then keeps checking until the display reports the
 * requested rotation. rotate applies the orientation at once, stamps lastRequestTime, cancels any
 * earlier check and posts a checkRotation task 500 ms later. scheduleRotationCheck reapplies the
 * orientation and posts another checkRotation task every 500 ms while the rotation still differs,
 * stopping once more than 30 s have passed since the last rotate call. applyOrientation first
 * remaps the orientation by two system properties, then turns it into a display rotation.
 * pendingCheck is shared by both paths, so a new request cancels the old retry loop.
 */
package app.screen3;

import android.os.Build;
import android.os.SystemClock;
import android.os.SystemProperties;

import com.dorsazo.data.ScreenInfo;
import com.dorsazo.prop.DeviceProp;

import adb.WindowManagerHolder;

import app.binding.ParcelDecoder;
import app.device.DeviceConfig;
import app.job.CancellableTask;
import app.job.FunctionArgTask;
import app.netcore2.ScreenCallbackAdapter;
import app.runtime.AppGlobals;
import app.util.StringFormat;
import app.util6.ArrayUtils;

public class NormalRotator extends ScreenRotator {
    /**
     * Device models for which isRotationSupported reports false before the device config is
     * consulted.
     */
    public static final String[] OrientationSet = {"BAOFENG_TV MST_6A358", "dorsazo-ms358-01", "ZL-ZNPQ200-MW9", "Dorsazo_T963"};
    /**
     * Uptime in ms of the latest rotate call; checks stop once more than 30 s have passed since
     * then.
     */
    public long lastRequestTime;
    /**
     * The posted check task, kept so that a new rotate call can cancel it. It is null while no
     * check is pending.
     */
    public FunctionArgTask pendingCheck;
    /**
     * When non-null, isRotationSupported returns this value without any other test.
     */
    public Boolean supportRotateCache;

    public static final void scheduleRotationCheck(NormalRotator rotator, int orientation) {
        // Cleared first because this run is the pending check. It is set again only if a new check
        // is posted below.
        rotator.pendingCheck = null;
        // Example: rotate at uptime 100000 and a check at 130600 gives 30600 > 30000, so the loop
        // logs a timeout and stops.
        if (SystemClock.uptimeMillis() - rotator.lastRequestTime > 30000) {
            String timeoutMessage = StringFormat.concatBuilder(new StringBuilder("ScreenManager~ rotateScreen["), rotator.screenName, "]: check timeout");
            if (ParcelDecoder.hasLogger()) {
                ParcelDecoder.logVerbose("screen", null, timeoutMessage, null);
                return;
            }
            return;
        }
        // A true result means there is nothing left to do: the display is already at the target,
        // or the current rotation could not be read.
        if (rotator.applyOrientation(orientation)) {
            return;
        }
        // The display is not there yet, so another check is posted 500 ms later and recorded so
        // that rotate can cancel it.
        FunctionArgTask functionArgTask = new FunctionArgTask(new ScreenCallbackAdapter(1, rotator, NormalRotator.class, "checkRotation", "checkRotation(I)V", 0, 14), Integer.valueOf(orientation));
        AppGlobals.getMainScope().postDelayed(functionArgTask, 500L);
        rotator.pendingCheck = functionArgTask;
    }

    @Override // app.screen3.ScreenRotator
    public String getRotatorName() {
        return "normal rotator";
    }

    @Override // app.screen3.ScreenRotator
    public final boolean isRotationSupported() {
        Boolean bool = this.supportRotateCache;
        if (bool != null) {
            return bool.booleanValue();
        }
        if (ArrayUtils.contains(OrientationSet, Build.MODEL)) {
            return false;
        }
        DeviceConfig deviceConfig = DeviceConfig.instance;
        // A loadedAt of -1 means the config has not been loaded yet, so it is loaded before its
        // device property is read.
        if (deviceConfig.loadedAt == -1) {
            deviceConfig.load();
        }
        DeviceProp deviceProp = deviceConfig.deviceProp;
        if (deviceProp != null) {
            // Without a device property the screen is treated as rotatable.
            return deviceProp.propSupportRotate;
        }
        return true;
    }

    @Override // app.screen3.ScreenRotator
    public boolean supportsRotation() {
        return true;
    }

    public NormalRotator(String name) {
        super(name);
    }

    public final boolean applyOrientation(int orientation) {
        int mappedOrientation;
        WindowManagerHolder windowManagerHolder = WindowManagerHolder.getInstance();
        int rotation = 0;
        // Each property counts as set only when it equals 1.
        boolean screenTypeFlag = SystemProperties.getInt("persist.sys.screentype", 0) == 1;
        boolean flipHv = SystemProperties.getInt("persist.sys.fliphv", 0) == 1;
        // Remapping: with neither property set the value is kept. With screentype only, 1 and 3
        // swap and 2 and 4 swap. With both set, 1 and 4 swap and 2 and 3 swap. With fliphv only, 1
        // and 2 swap and 3 and 4 swap. Once any property is set, a value outside 1 to 4 becomes 0.
        if (!screenTypeFlag && !flipHv) {
            mappedOrientation = orientation;
        } else if (!flipHv) {
            if (orientation == 1) {
                mappedOrientation = 3;
            } else if (orientation == 2) {
                mappedOrientation = 4;
            } else if (orientation == 3) {
                mappedOrientation = 1;
            } else {
                mappedOrientation = orientation == 4 ? 2 : 0;
            }
        } else if (screenTypeFlag) {
            if (orientation == 1) {
                mappedOrientation = 4;
            } else if (orientation == 2) {
                mappedOrientation = 3;
            } else if (orientation == 3) {
                mappedOrientation = 2;
            } else {
                mappedOrientation = orientation == 4 ? 1 : 0;
            }
        } else if (orientation == 1) {
            mappedOrientation = 2;
        } else if (orientation == 2) {
            mappedOrientation = 1;
        } else if (orientation == 3) {
            mappedOrientation = 4;
        } else {
            mappedOrientation = orientation == 4 ? 3 : 0;
        }
        // The mapped value becomes a display rotation: 1 gives 0, 2 gives 3, 3 gives 2, 4 gives 1,
        // and anything else gives 0. Example: orientation 2 with only fliphv set maps to 1, and so
        // to rotation 0.
        if (mappedOrientation != 1) {
            if (mappedOrientation != 2) {
                if (mappedOrientation != 3) {
                    if (mappedOrientation == 4) {
                        rotation = 1;
                    }
                } else {
                    rotation = 2;
                }
            } else {
                rotation = 3;
            }
        }
        int displayRotation = windowManagerHolder.getDisplayRotation();
        // A value of -1 means the rotation could not be read. Returning true ends the retry loop
        // instead of retrying.
        if (displayRotation == -1) {
            if (ParcelDecoder.hasLogger()) {
                ParcelDecoder.logVerbose("screen", null, "ScreenManager~ getRotation failed by module upgrading", null);
            }
            return true;
        }
        // Only a differing rotation is written, and false tells the caller to check again later.
        // The log names the requested orientation, not the remapped one.
        if (rotation != displayRotation) {
            String str = this.screenName;
            ScreenInfo.Companion companion = ScreenInfo.Companion;
            String concatStrings = StringFormat.concatStrings("ScreenManager~ rotateScreen[", str, "] to: ", companion.orientationName(orientation));
            if (ParcelDecoder.hasLogger()) {
                ParcelDecoder.logWarning("screen", null, concatStrings, null);
            }
            windowManagerHolder.setDisplayRotation(rotation);
            return false;
        }
        String str2 = this.screenName;
        ScreenInfo.Companion companion2 = ScreenInfo.Companion;
        String concatParts = StringFormat.concatParts("ScreenManager~ rotateScreen[", str2, "]: same orientation:[", companion2.orientationName(orientation), "], no need rotate!");
        if (ParcelDecoder.hasLogger()) {
            ParcelDecoder.logWarning("screen", null, concatParts, null);
            return true;
        }
        return true;
    }

    @Override // app.screen3.ScreenRotator
    public void rotate(int i) {
        applyOrientation(i);
        // The timestamp is taken after the first apply, so the 30 s limit counts from this call.
        this.lastRequestTime = SystemClock.uptimeMillis();
        CancellableTask cancellableTask = this.pendingCheck;
        // Cancelling the earlier check keeps only one retry loop running per rotator.
        if (cancellableTask != null) {
            cancellableTask.cancel();
        }
        FunctionArgTask functionArgTask = new FunctionArgTask(new ScreenCallbackAdapter(1, this, NormalRotator.class, "checkRotation", "checkRotation(I)V", 0, 15), Integer.valueOf(i));
        AppGlobals.getMainScope().postDelayed(functionArgTask, 500L);
        this.pendingCheck = functionArgTask;
    }
}
