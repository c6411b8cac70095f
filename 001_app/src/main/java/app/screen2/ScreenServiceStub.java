/*
 * Serves screen queries to Binder clients on behalf of a ScreenService. Clients register through
 * call code 1; each is stored in the service's callback list under the caller's uid and is sent
 * the current state right away. Codes 8 and 9 answer with the bind status and with the cached
 * screen string from the service's manager. Codes 2 to 7 read no arguments and reply with a null
 * string.
 */
package app.screen2;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.aidl.ScreenClient;
import app.aidl.ScreenClientProxy;
import app.aidl.ScreenService2;
import app.binding.ParcelDecoder;

import com.dorsazo.data.ScreenInfo;
import com.dorsazo.screen.ScreenService;

public final class ScreenServiceStub extends Binder implements ScreenService2 {
    public static final int DEFAULT_CODE = 0;
    public final ScreenService service;

    @Override
    public final IBinder asBinder() {
        return this;
    }

    public ScreenServiceStub(ScreenService screenService) {
        this.service = screenService;
        attachInterface(this, "com.dorsazo.server.aidl.IScreenService");
    }

    @Override
    public final void registerClient(ScreenClient screenClient) throws RemoteException {
        // A null client, which onTransact produces when the parcel carries no binder, is ignored.
        if (screenClient == null) {
            return;
        }
        ScreenService service = this.service;
        // getCallingUid gives the remote caller's uid only while an incoming transaction is being
        // handled; a direct in-process call records this process's own uid.
        service.getCallbacks().register(screenClient, Integer.valueOf(Binder.getCallingUid()));
        service.notifyClient(screenClient);
    }

    @Override
    public final String getScreenInfo() {
        // A null cached string becomes an empty one, so callers never receive null.
        String str = this.service.manager.screenString;
        return str == null ? "" : str;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        ScreenClient screenClient;
        String bindStatus;
        if (code >= 1 && code <= 16777215) {
            data.enforceInterface("com.dorsazo.server.aidl.IScreenService");
        }
        if (code == 1598968902) {
            reply.writeString("com.dorsazo.server.aidl.IScreenService");
            return true;
        } else if (code == 1) {
            IBinder readStrongBinder = data.readStrongBinder();
            if (readStrongBinder != null) {
                // A client in the same process is used directly; otherwise the raw binder is
                // wrapped in a ScreenClientProxy.
                IInterface queryLocalInterface = readStrongBinder.queryLocalInterface("com.dorsazo.server.aidl.IScreenClient");
                if (queryLocalInterface == null || !(queryLocalInterface instanceof ScreenClient)) {
                    ScreenClientProxy screenClientProxy = new ScreenClientProxy();
                    screenClientProxy.binder = readStrongBinder;
                    screenClient = screenClientProxy;
                } else {
                    screenClient = (ScreenClient) queryLocalInterface;
                }
            } else {
                screenClient = null;
            }
            registerClient(screenClient);
            reply.writeNoException();
            return true;
        } else if (code == 2) {
            reply(reply, null);
            return true;
        } else if (code == 3) {
            reply(reply, null);
            return true;
        } else if (code == 4) {
            reply(reply, null);
            return true;
        } else if (code == 5) {
            reply(reply, null);
            return true;
        } else if (code == 6) {
            reply(reply, null);
            return true;
        } else if (code == 7) {
            reply(reply, null);
            return true;
        } else if (code == 8) {
            if (ParcelDecoder.hasLogger()) {
                ParcelDecoder.logVerbose("app", null, "getBindStatus", null);
            }
            // Missing screen info yields an empty string; otherwise the bind flag chooses the
            // answer, so bind set to true gives "bind" and false gives "unbind".
            ScreenInfo screenInfo = service.manager.getScreenInfo();
            if (screenInfo == null) {
                bindStatus = "";
            } else {
                bindStatus = screenInfo.bind ? "bind" : "unbind";
            }
            reply(reply, bindStatus);
            return true;
        } else if (code != 9) {
            return super.onTransact(code, data, reply, flags);
        } else {
            reply(reply, getScreenInfo());
            return true;
        }
    }

    /**
     * The no-exception marker must come before the result because the caller's proxy reads the
     * exception header before the string; a null reply is written as a null string.
     */
    private static void reply(Parcel parcel, String reply) throws RemoteException {
        parcel.writeNoException();
        parcel.writeString(reply);
    }
}
