package app.bridge3;

import android.os.IBinder;
import android.os.IInterface;

import com.dorsazo.api.OpenApi;
import com.dorsazo.open_module.DorsazoApiBroker;

/**
 * One open API as DorsazoApiBroker hands it out ("system", "debug"): it asks the broker for the
 * API's binder on first use and keeps the wrapped interface in remote until the server dies
 * (DorsazoApiBroker.onServiceDiedLocked clears it under this object's monitor).
 */
public abstract class ServiceHolder implements OpenApi {
    /** How long a call waits for the broker's connection, as DorsazoApiBroker.init connects. */
    public static final long SERVICE_TIMEOUT = 3000L;

    public final String name;
    /** Log tag of the API's calls. */
    public final String tag;
    public final DorsazoApiBroker broker;
    public IInterface remote;

    public ServiceHolder(String name, DorsazoApiBroker broker) {
        this.name = name;
        this.tag = name;
        this.broker = broker;
    }

    /** Wraps the API's binder in the interface the calls use. */
    public abstract IInterface wrapBinder(IBinder binder);

    /**
     * The API's interface, or null while the server is not connected or has no such API. The
     * binder is looked up outside the lock (it may wait for the connection).
     */
    public final IInterface getService() {
        synchronized (this) {
            if (remote != null) {
                return remote;
            }
        }
        IBinder binder = broker.getApiBinder(name, SERVICE_TIMEOUT);
        if (binder == null) {
            return null;
        }
        IInterface service = wrapBinder(binder);
        synchronized (this) {
            if (remote == null) {
                remote = service;
            }
            return remote;
        }
    }
}
