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

/**
 * Server side of IScreenService; every reply writes the no-exception header before any payload.
 */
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
        // A null client is ignored, yet the transaction still replies without an exception.
        if (screenClient == null) {
            return;
        }
        ScreenService service = this.service;
        // getCallingUid reflects the caller only while the incoming transaction is being handled,
        // so the uid is taken here before any handoff.
        service.getCallbacks().register(screenClient, Integer.valueOf(Binder.getCallingUid()));
        service.notifyClient(screenClient);
    }

    @Override
    public final String getScreenInfo() {
        String str = this.service.manager.screenString;
        // Never returns null; missing text becomes "".
        return str == null ? "" : str;
    }

    @Override
    public final boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
        ScreenClient screenClient;
        String str6;
        if (i >= 1 && i <= 16777215) {
            parcel.enforceInterface("com.dorsazo.server.aidl.IScreenService");
        }
        if (i == 1598968902) {
            parcel2.writeString("com.dorsazo.server.aidl.IScreenService");
            return true;
        } else if (i == 1) {
            IBinder readStrongBinder = parcel.readStrongBinder();
            if (readStrongBinder != null) {
                // Within the same process this returns the local stub; otherwise the raw binder is
                // wrapped in a proxy so calls cross the process boundary.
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
            parcel2.writeNoException();
            return true;
        } else if (i == 2) {
            // Codes 2 to 7 answer with a null string after the exception header.
            reply(parcel2, null);
            return true;
        } else if (i == 3) {
            reply(parcel2, null);
            return true;
        } else if (i == 4) {
            reply(parcel2, null);
            return true;
        } else if (i == 5) {
            reply(parcel2, null);
            return true;
        } else if (i == 6) {
            reply(parcel2, null);
            return true;
        } else if (i == 7) {
            reply(parcel2, null);
            return true;
        } else if (i == 8) {
            if (ParcelDecoder.hasLogger()) {
                ParcelDecoder.logVerbose("app", null, "getBindStatus", null);
            }
            // No screen info yields "", otherwise "bind" or "unbind" from the bind flag.
            ScreenInfo z2 = service.manager.getScreenInfo();
            if (z2 == null) {
                str6 = "";
            } else {
                str6 = z2.bind ? "bind" : "unbind";
            }
            reply(parcel2, str6);
            return true;
        } else if (i != 9) {
            return super.onTransact(i, parcel, parcel2, i2);
        } else {
            reply(parcel2, getScreenInfo());
            return true;
        }
    }

    private static void reply(Parcel parcel, String reply) throws RemoteException {
        // The header must precede the string, because the proxy reads the exception status first.
        parcel.writeNoException();
        parcel.writeString(reply);
    }
}
