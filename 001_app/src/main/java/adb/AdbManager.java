package adb;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.job.MessageLoop;
import app.runtime.AppGlobals;

import ipc.AdbTarget;
import ipc.PairDevice;

import monitor.CallbackDispatcher;

import sorting.ActionBuilder;

import java.util.ArrayList;

/**
 * Client for the "adb" module of the shell service (wireless debugging). callback is the binder
 * the module reports pairing events to: code 1 the pairing port, code 2 the pairing result, code 3
 * the paired devices. Each event runs its dispatcher (CallbackDispatcher kinds 1 to 3) on the main
 * scope for the commands waiting in callbacks.
 */
public final class AdbManager extends ServiceProxy {
    public static final String DESCRIPTOR = "ashy.earl.valberen.module.IAdbModule";
    public static final String CALLBACK_DESCRIPTOR = "ashy.earl.valberen.module.IAdbCallback";

    public static final CallbackDispatcher PAIRING = new CallbackDispatcher(AdbManager.class, "onPairing", 1);
    public static final CallbackDispatcher PAIRING_RESULT = new CallbackDispatcher(AdbManager.class, "onPairingResult", 2);
    public static final CallbackDispatcher PAIRED_DEVICES = new CallbackDispatcher(AdbManager.class, "onPairedDevicesChanged", 3);

    public static volatile AdbManager instance;

    public final MessageLoop executor = AppGlobals.getMainScope();
    public final ArrayList callbacks = new ArrayList();
    public final AdbTarget callback = new Listener(this);

    public AdbManager() {
        super("adb", true);
    }

    public static AdbManager getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (AdbManager.class) {
            if (instance == null) {
                instance = new AdbManager();
            }
            return instance;
        }
    }

    @Override
    public IInterface createInterface(IBinder binder) {
        IInterface local = binder.queryLocalInterface(DESCRIPTOR);
        if (local instanceof ipc.PlainModule) {
            return local;
        }
        ipc.PlainModuleProxy proxy = new ipc.PlainModuleProxy();
        proxy.remote = binder;
        return proxy;
    }

    /**
     * The binder end of the pairing events.
     */
    public static final class Listener extends Binder implements AdbTarget {
        public final AdbManager manager;

        public Listener(AdbManager manager) {
            this.manager = manager;
            attachInterface(this, CALLBACK_DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(CALLBACK_DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(CALLBACK_DESCRIPTOR);
                    return true;
                case 1:
                    manager.executor.post(ActionBuilder.build(PAIRING, manager, this, data.readInt()));
                    return true;
                case 2:
                    manager.executor.post(ActionBuilder.build(PAIRING_RESULT, manager, this,
                            data.readInt() != 0 ? PairDevice.CREATOR.createFromParcel(data) : null));
                    return true;
                case 3:
                    manager.executor.post(ActionBuilder.build(PAIRED_DEVICES, manager, this,
                            data.createTypedArrayList(PairDevice.CREATOR)));
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
