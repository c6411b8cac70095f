/*
 * Implements DeviceApi on top of a broker's "system" API. setup initialises the broker with a
 * Context. The system_ methods fetch that API and call screenshot, gotoSleep or wakeUp, and
 * teardown releases the broker. Failures inside those calls are printed, not thrown.
 */
package android.os;

import app.device.ArgumentMatcher;

import android.content.Context;
import android.util.Log;

import com.dorsazo.api.OpenApi;
import com.dorsazo.api.SystemApi;
import com.dorsazo.open_module.DorsazoApiBroker;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

public final class DeviceApiImpl implements DeviceApi {
    private static final String TAG = "DeviceApiImpl";
    public static final ArgumentMatcher Companion = new ArgumentMatcher();
    private final DorsazoApiBroker mBroker;

    public DeviceApiImpl() {
        mBroker = new DorsazoApiBroker();
    }

    @Override
    public void setup(Context ctx) {
        // A null Context is ignored and leaves the broker uninitialised.
        if (ctx == null) return;
        mBroker.init(ctx);
    }

    @Override
    public void system_screenCap(String filepath) {
        // Only a path with at least one non-blank character is used, so null, "" or "   " fall
        // through to the error log.
        if (filepath != null) {
            for (int i = 0; i < filepath.length(); i++) {
                char ch = filepath.charAt(i);
                if (!Character.isWhitespace(ch) && !Character.isSpaceChar(ch)) {
                    try {
                        File file = new File(filepath);
                        fetchSystem().screenshot(file, 95, 1920, 0L);
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                    // Returns at the first non-blank character, so the capture runs at most once
                    // per call.
                    return;
                }
            }
        }
        Log.e(TAG, "system_screenCap empty path: " + filepath);
    }

    @Override
    public void system_shutDown() {
        try {
            SystemApi api = fetchSystem();
            // Passes the current uptime as the event time; system_startUp does the same for
            // wakeUp.
            api.gotoSleep(SystemClock.uptimeMillis());
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    @Override
    public void system_startUp() {
        try {
            SystemApi api = fetchSystem();
            api.wakeUp(SystemClock.uptimeMillis());
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    @Override
    public void teardown() {
        mBroker.teardown();
    }

    /**
     * Intrinsics.checkNotNull throws NullPointerException if the broker has no "system" API; each
     * caller catches it with its other failures.
     */
    private final SystemApi fetchSystem() {
        OpenApi api = mBroker.getApi("system");
        Intrinsics.checkNotNull(api);
        return (SystemApi) api;
    }
}
