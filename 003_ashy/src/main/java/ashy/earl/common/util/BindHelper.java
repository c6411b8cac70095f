/*
 * Binds with BIND_AUTO_CREATE through the Executor overload of bindService, so DirectExecutor runs
 * the connection callbacks on the delivering thread.
 */
package ashy.earl.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

public abstract class BindHelper {
    public static boolean bindServiceCompat(Context context, Intent serviceIntent, ServiceConnection connection) {
        return context.bindService(serviceIntent, Context.BIND_AUTO_CREATE, DirectExecutor.INSTANCE, connection);
    }
}
