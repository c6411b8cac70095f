/*
 * Binder endpoint that the network management module calls with interface, address and route
 * events. It decodes each transaction and posts the matching NetworkManagementService binding to
 * the service's handler, so the work runs on that loop rather than on the binder thread.
 * Transaction codes 1 to 8 each map to one event, and the descriptor answers the standard
 * INTERFACE_TRANSACTION query.
 */
package adb;

import android.net.LinkAddress;
import android.net.RouteInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import app.binding.ValueBinding;
import ipc.InterfaceCallback;
import sorting.ActionBuilder;

public final class NetworkEventObserverStub extends Binder implements InterfaceCallback {
    public final NetworkManagementService service;

    public NetworkEventObserverStub(NetworkManagementService service) {
        this.service = service;
        // Attaching under this descriptor lets queryLocalInterface with the same string return
        // this object to a caller in the same process.
        attachInterface(this, "ashy.earl.valberen.module.INetworkManagementEventObserver");
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes outside FIRST_CALL_TRANSACTION to LAST_CALL_TRANSACTION (1 to 0xFFFFFF) are system
        // transactions; only the descriptor query is answered here, and the rest go to Binder.
        if (code < 1 || code > 16777215) {
            switch (code) {
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("ashy.earl.valberen.module.INetworkManagementEventObserver");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
        // Each user call must begin with the observer's interface token; on a mismatch
        // enforceInterface throws before any argument is read.
        data.enforceInterface("ashy.earl.valberen.module.INetworkManagementEventObserver");
        switch (code) {
            case 1:
                // Reads must follow the writer's order: first the interface name, then an int
                // where any nonzero value means true. None of the eight events writes a reply.
                this.service.handler.post(ActionBuilder.build(NetworkManagementService.interfaceStatusChangedMethod, this.service, data.readString(), data.readInt() != 0));
                return true;
            case 2:
                this.service.handler.post(ActionBuilder.build(NetworkManagementService.interfaceLinkStateChangedMethod, this.service, data.readString(), data.readInt() != 0));
                return true;
            case 3:
                this.service.handler.post(new ValueBinding(NetworkManagementService.interfaceAddedMethod, this.service, data.readString()));
                return true;
            case 4:
                this.service.handler.post(new ValueBinding(NetworkManagementService.interfaceRemovedMethod, this.service, data.readString()));
                return true;
            case 5:
                // A presence int precedes each parcelable argument: zero gives null, and otherwise
                // the LinkAddress is unparcelled from the bytes that follow.
                this.service.handler.post(ActionBuilder.build(NetworkManagementService.addressUpdatedMethod, this.service, data.readString(), data.readInt() != 0 ? LinkAddress.CREATOR.createFromParcel(data) : null));
                return true;
            case 6:
                this.service.handler.post(ActionBuilder.build(NetworkManagementService.addressRemovedMethod, this.service, data.readString(), data.readInt() != 0 ? LinkAddress.CREATOR.createFromParcel(data) : null));
                return true;
            case 7:
                this.service.handler.post(new ValueBinding(NetworkManagementService.routeUpdatedMethod, this.service, data.readInt() != 0 ? RouteInfo.CREATOR.createFromParcel(data) : null));
                return true;
            case 8:
                this.service.handler.post(new ValueBinding(NetworkManagementService.routeRemovedMethod, this.service, data.readInt() != 0 ? RouteInfo.CREATOR.createFromParcel(data) : null));
                return true;
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }
}
