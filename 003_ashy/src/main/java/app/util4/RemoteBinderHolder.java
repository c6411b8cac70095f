package app.util4;

import android.os.IBinder;

import util.FieldTarget;

/**
 * The proxy side of the server's open API (IApi) in another process: it only holds the remote
 * binder, and DorsazoApiBroker builds the transactions on it.
 */
public final class RemoteBinderHolder implements FieldTarget {
    public IBinder binder;

    @Override
    public IBinder asBinder() {
        return binder;
    }
}
