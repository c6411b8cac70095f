package app.debug.callback;

import android.os.IBinder;
import android.os.IInterface;

/**
 * Client side of "com.dorsazo.module.debug.IDebugCallback" in another process: holds the remote
 * binder so the callback can be registered and watched for death.
 */
public final class DebugCallbackProxy implements IInterface {
    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }
}
