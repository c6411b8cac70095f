package adb;

import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.concurrent.Executor;

/**
 * The binder the wifi module calls when scan results are available ("android.net.wifi.
 * IScanResultsCallback", code 1), handed on to listener through executor. executor and listener
 * are set together under lock.
 */
public final class ScanCallbackImpl extends Binder implements IInterface {
    public static final String DESCRIPTOR = "android.net.wifi.IScanResultsCallback";

    public final Object lock = new Object();
    public Executor executor;
    public WifiManager.ScanResultsCallback listener;

    public ScanCallbackImpl() {
        attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    public void onScanResultsAvailable() {
        Executor currentExecutor;
        WifiManager.ScanResultsCallback currentListener;
        synchronized (lock) {
            currentExecutor = executor;
            currentListener = listener;
        }
        if (currentExecutor == null || currentListener == null) {
            return;
        }
        final long token = Binder.clearCallingIdentity();
        try {
            currentExecutor.execute(currentListener::onScanResultsAvailable);
        } finally {
            Binder.restoreCallingIdentity(token);
        }
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
            data.enforceInterface(DESCRIPTOR);
        }
        switch (code) {
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case 1:
                onScanResultsAvailable();
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }
}
