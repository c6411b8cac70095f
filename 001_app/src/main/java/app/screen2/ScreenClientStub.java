/*
 * Receives screen client events over Binder, but only the command event does any work: it ignores
 * the command text and schedules a fresh screen-info fetch on the service. onTransact reads each
 * call's arguments in the sender's order and dispatches them to the matching handler. The layout,
 * rotation, visibility, power, frame, touch and key/action handlers have empty bodies.
 */
package app.screen2;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import app.aidl.ScreenClient;
import app.job.FunctionTask;
import app.aidl.Closer;
import app.runtime.AppGlobals;
import sorting.ActionBuilder;

public final class ScreenClientStub extends Binder implements ScreenClient {
    public final OldScreenService service;

    @Override // android.os.IInterface
    public final IBinder asBinder() {
        return this;
    }

    public ScreenClientStub(OldScreenService service2) {
        this.service = service2;
        attachInterface(this, "com.dorsazo.server.aidl.IScreenClient");
    }

    @Override
    public final void onCommand(String cmd) {
        // The fetch is posted to the API scope instead of being run inline, so the Binder call
        // returns without waiting for it; every command string triggers the same fetch.
        AppGlobals.getApiScope().post(new FunctionTask(() -> { service.fetchScreenInfo(); return kotlin.Unit.INSTANCE; }));
    }

    @Override
    public final void onLayoutChanged(Bundle params) {
    }

    @Override
    public final void onRotationChanged(Bundle params) {
    }

    @Override
    public final void onVisibilityChanged(Bundle params) {
    }

    @Override
    public final void onPowerChanged(Bundle params) {
    }

    @Override
    public final void onFrameUpdated(Bundle params) {
    }

    @Override
    public final void onTouchEvent(Bundle params) {
    }

    @Override
    public final void onEvent(String key, String action) {
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // The descriptor check covers only the user call range, as in the other stubs.
        if (code >= 1 && code <= 16777215) {
            data.enforceInterface("com.dorsazo.server.aidl.IScreenClient");
        }

        if (code == 1598968902) {
            reply.writeString("com.dorsazo.server.aidl.IScreenClient");
            return true;
        } else {
            Bundle bundle;
            // Arguments are still read when the handler ignores them, which keeps the parcel's
            // read position in step with what the sender wrote.
            switch (code) {
                case 1:
                    String key = data.readString();
                    String action = data.readString();
                    this.onEvent(key, action);
                    return true;
                case 2:
                    // Each Bundle arrives as a typed object and is read with Bundle.CREATOR
                    // through Closer.
                    bundle = (Bundle) Closer.readTypedObject(data, Bundle.CREATOR);
                    this.onLayoutChanged(bundle);
                    return true;
                case 3:
                    bundle = (Bundle) Closer.readTypedObject(data, Bundle.CREATOR);
                    this.onRotationChanged(bundle);
                    return true;
                case 4:
                    bundle = (Bundle) Closer.readTypedObject(data, Bundle.CREATOR);
                    this.onVisibilityChanged(bundle);
                    return true;
                case 5:
                    bundle = (Bundle) Closer.readTypedObject(data, Bundle.CREATOR);
                    this.onPowerChanged(bundle);
                    return true;
                case 6:
                    bundle = (Bundle) Closer.readTypedObject(data, Bundle.CREATOR);
                    this.onFrameUpdated(bundle);
                    return true;
                case 7:
                    bundle = (Bundle) Closer.readTypedObject(data, Bundle.CREATOR);
                    this.onTouchEvent(bundle);
                    return true;
                // Code 8 reads its string argument and returns true without calling any handler.
                case 8:
                    data.readString();
                    return true;
                case 9:
                    String cmd = data.readString();
                    this.onCommand(cmd);
                    return true;
                // Unknown codes fall through to Binder's default handling.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
