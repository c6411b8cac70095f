/*
 * Wraps a remote IBinder as an EmptyModule; asBinder returns the public remote field.
 */
package ipc;

import android.os.IBinder;

public final class EmptyModuleProxy implements EmptyModule {
    public IBinder remote;
    @Override
    public final IBinder asBinder() {
        return remote;
    }
}
