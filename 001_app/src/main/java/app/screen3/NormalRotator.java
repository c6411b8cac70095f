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
    public static final String[] OrientationSet = {"BAOFENG_TV MST_6A358", "dorsazo-ms358-01", "ZL-ZNPQ200-MW9", "Dorsazo_T963"};
    public long lastRequestTime;
    public FunctionArgTask pendingCheck;
    public Boolean supportRotateCache;

    public static final void scheduleRotationCheck(NormalRotator rotator, int i) {
        rotator.pendingCheck = null;
        if (SystemClock.uptimeMillis() - rotator.lastRequestTime > 30000) {
            String timeoutMessage = StringFormat.concatBuilder(new StringBuilder("ScreenManager~ rotateScreen["), rotator.screenName, "]: check timeout");
            if (ParcelDecoder.hasLogger()) {
                ParcelDecoder.logVerbose("screen", null, timeoutMessage, null);
                return;
            }
            return;
        }
        if (rotator.applyOrientation(i)) {
            return;
        }
        FunctionArgTask functionArgTask = new FunctionArgTask(new ScreenCallbackAdapter(1, rotator, NormalRotator.class, "checkRotation", "checkRotation(I)V", 0, 14), Integer.valueOf(i));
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
        if (deviceConfig.loadedAt == -1) {
            deviceConfig.load();
        }
        DeviceProp deviceProp = deviceConfig.deviceProp;
        if (deviceProp != null) {
            return deviceProp.propSupportRotate;
        }
        return true;
    }

    @Override // app.screen3.ScreenRotator
    public boolean supportsRotation() {
        return true;
    }

    public NormalRotator(String str) {
        super(str);
    }

    public final boolean applyOrientation(int i) {
        int i2;
        WindowManagerHolder windowManagerHolder = WindowManagerHolder.getInstance();
        int i3 = 0;
        boolean z = SystemProperties.getInt("persist.sys.screentype", 0) == 1;
        boolean z2 = SystemProperties.getInt("persist.sys.fliphv", 0) == 1;
        if (!z && !z2) {
            i2 = i;
        } else if (!z2) {
            if (i == 1) {
                i2 = 3;
            } else if (i == 2) {
                i2 = 4;
            } else if (i == 3) {
                i2 = 1;
            } else {
                i2 = i == 4 ? 2 : 0;
            }
        } else if (z) {
            if (i == 1) {
                i2 = 4;
            } else if (i == 2) {
                i2 = 3;
            } else if (i == 3) {
                i2 = 2;
            } else {
                i2 = i == 4 ? 1 : 0;
            }
        } else if (i == 1) {
            i2 = 2;
        } else if (i == 2) {
            i2 = 1;
        } else if (i == 3) {
            i2 = 4;
        } else {
            i2 = i == 4 ? 3 : 0;
        }
        if (i2 != 1) {
            if (i2 != 2) {
                if (i2 != 3) {
                    if (i2 == 4) {
                        i3 = 1;
                    }
                } else {
                    i3 = 2;
                }
            } else {
                i3 = 3;
            }
        }
        int displayRotation = windowManagerHolder.getDisplayRotation();
        if (displayRotation == -1) {
            if (ParcelDecoder.hasLogger()) {
                ParcelDecoder.logVerbose("screen", null, "ScreenManager~ getRotation failed by module upgrading", null);
            }
            return true;
        }
        if (i3 != displayRotation) {
            String str = this.screenName;
            ScreenInfo.Companion companion = ScreenInfo.Companion;
            String concatStrings = StringFormat.concatStrings("ScreenManager~ rotateScreen[", str, "] to: ", companion.orientationName(i));
            if (ParcelDecoder.hasLogger()) {
                ParcelDecoder.logWarning("screen", null, concatStrings, null);
            }
            windowManagerHolder.setDisplayRotation(i3);
            return false;
        }
        String str2 = this.screenName;
        ScreenInfo.Companion companion2 = ScreenInfo.Companion;
        String concatParts = StringFormat.concatParts("ScreenManager~ rotateScreen[", str2, "]: same orientation:[", companion2.orientationName(i), "], no need rotate!");
        if (ParcelDecoder.hasLogger()) {
            ParcelDecoder.logWarning("screen", null, concatParts, null);
            return true;
        }
        return true;
    }

    @Override // app.screen3.ScreenRotator
    public void rotate(int i) {
        applyOrientation(i);
        this.lastRequestTime = SystemClock.uptimeMillis();
        CancellableTask cancellableTask = this.pendingCheck;
        if (cancellableTask != null) {
            cancellableTask.cancel();
        }
        FunctionArgTask functionArgTask = new FunctionArgTask(new ScreenCallbackAdapter(1, this, NormalRotator.class, "checkRotation", "checkRotation(I)V", 0, 15), Integer.valueOf(i));
        AppGlobals.getMainScope().postDelayed(functionArgTask, 500L);
        this.pendingCheck = functionArgTask;
    }
}
