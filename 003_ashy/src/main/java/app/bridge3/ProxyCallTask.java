package app.bridge3;

import android.os.IInterface;
import android.os.ParcelFileDescriptor;

import app.util.parcel.ParcelUtils;
import app.util4.SystemApiProxy;

import com.dorsazo.api.AsyncResult;
import com.dorsazo.api.ExecuteException;

/**
 * An install (kind 0, arg = the APK's read-only descriptor) or uninstall (kind 1, arg = the
 * package name) sent to the server's system API; the server answers later through a
 * ResultCallback. The descriptor is closed once the call has handed it over.
 */
public final class ProxyCallTask implements AsyncResultImpl.Call {
    public final SystemApiClient client;
    public final Object arg;
    public final int flags;
    public final int kind;

    public ProxyCallTask(SystemApiClient client, Object arg, int flags, int kind) {
        this.client = client;
        this.arg = arg;
        this.flags = flags;
        this.kind = kind;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void start(AsyncResult.ResultListener listener) {
        try {
            IInterface service = client.getService();
            if (service == null) {
                listener.onResult(null, new ExecuteException(ExecuteException.RESULT_INTERNAL_ERROR, "service not connected"));
                return;
            }
            ResultCallback callback = new ResultCallback(listener);
            if (kind == 0) {
                ((SystemApiProxy) service).installApp((ParcelFileDescriptor) arg, flags, callback);
            } else {
                ((SystemApiProxy) service).uninstallApp((String) arg, flags, callback);
            }
        } catch (Throwable e) {
            listener.onResult(null, new ExecuteException(ExecuteException.RESULT_INTERNAL_ERROR, "apiCall failed: " + e));
        } finally {
            if (kind == 0) {
                ParcelUtils.closeQuietly((ParcelFileDescriptor) arg);
            }
        }
    }
}
