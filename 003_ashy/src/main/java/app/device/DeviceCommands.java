/*
 * Static hooks, one for each DeviceApi operation, that receive the api and its arguments; every
 * body is empty, so calls have no effect.
 */
package app.device;

import android.content.Context;
import android.os.DeviceApi;

public abstract class DeviceCommands {
    public static void runSetup(DeviceApi api, Context ctx) {
    }

    public static void runScreenCap(DeviceApi api, String filepath) {
    }

    public static void runShutDown(DeviceApi api) {
    }

    public static void runStartUp(DeviceApi api) {
    }

    public static void runTeardown(DeviceApi api) {
    }
}
