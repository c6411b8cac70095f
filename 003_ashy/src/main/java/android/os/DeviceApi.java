/*
 * Contract for device control: setup, screen capture, shut down, start up, teardown; EMPTY does
 * nothing.
 */
package android.os;

import app.device.EmptyDeviceApi;

import android.content.Context;

public interface DeviceApi {
    static DeviceApi EMPTY = new EmptyDeviceApi();
    void setup(Context ctx);
    void system_screenCap(String filepath);
    void system_shutDown();
    void system_startUp();
    void teardown();
}
