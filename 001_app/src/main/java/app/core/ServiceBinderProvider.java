package app.core;

import android.content.Context;
import android.os.IBinder;

/**
 * Provides a binder after being given a context.
 */
public abstract class ServiceBinderProvider {
    public abstract void attachContext(Context context);
    public abstract IBinder getBinder();
}
