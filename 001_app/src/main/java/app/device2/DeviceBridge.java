/*
 * Static hooks to initialise, attach a Context to, start, stop and name a device through
 * DeviceApi; every method body here is empty.
 */
package app.device2;

import android.content.Context;
import android.os.DeviceApi;

public abstract class DeviceBridge {

    public static void init(DeviceApi deviceApi) {
    }

    public static void attachContext(DeviceApi deviceApi, Context context) {
    }

    public static void start(DeviceApi deviceApi) {
    }

    public static void stop(DeviceApi deviceApi) {
    }

    public static void setDeviceName(DeviceApi deviceApi, String deviceName) {
    }
}
