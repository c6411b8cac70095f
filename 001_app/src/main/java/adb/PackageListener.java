package adb;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.lantatec.PackageVerifier;

/**
 * Callback registered with the package module (code 18, version 114 and later). The service calls
 * code 1 with the verification intent of a package being installed; it is handed to the verifier,
 * which answers through the package module.
 */
public final class PackageListener extends Binder implements IInterface {
    public static final String DESCRIPTOR = "ashy.earl.valberen.module.IPackageVerifyCallback";

    public final PackageVerifier verifier;

    public PackageListener(PackageVerifier verifier) {
        this.verifier = verifier;
        attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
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
            case 1: {
                Intent intent = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
                PackageVerifier.verifyPackage(verifier, intent);
                return true;
            }
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }
}
