/*
 * A local binder that the ethernet service calls back with link events. It turns each incoming
 * call transaction into a CallbackDispatcher closure, posted on the owning EthernetModule's
 * executor. Every event is posted rather than run inline, so the binder thread returns at once and
 * the module handles the event on its own loop. Codes 1 to 4 read a boolean flag or an int state,
 * while codes 5 to 8 read a name string before it.
 */
package adb;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import closure.Closures;

import ipc.IEthernetServiceListener;

public final class EthernetListenerStub extends Binder implements IEthernetServiceListener {

    public final EthernetModule ethernetModule;

    public EthernetListenerStub(EthernetModule module) {
        ethernetModule = module;
        // attachInterface makes queryLocalInterface on this binder return the stub itself when it
        // is used inside this process.
        attachInterface(this, "ashy.earl.valberen.module.IEthernetServiceListener");
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        // Only call codes carry the interface token to check; system codes such as
        // INTERFACE_TRANSACTION do not.
        if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
            data.enforceInterface("ashy.earl.valberen.module.IEthernetServiceListener");
        }
        // A descriptor query is answered directly without touching the module.
        if (code == INTERFACE_TRANSACTION) {
            reply.writeString("ashy.earl.valberen.module.IEthernetServiceListener");
            return true;
        }
        EthernetModule module = ethernetModule;
        // Codes 1-4 report for "eth0", codes 5-8 carry the interface name.
        switch (code) {
            case 1: {
                boolean available = data.readInt() != 0;
                // The flag arrives as an int where nonzero means true, and it is bound into the
                // closure together with the module and interface name.
                module.executor.post(Closures.bind(EthernetModule.AVAILABILITY_CHANGED,
                        module, "eth0", available));
                break;
            }
            case 2: {
                boolean enable = data.readInt() != 0;
                module.executor.post(Closures.bind(EthernetModule.ENABLE_CHANGED,
                        module, "eth0", enable));
                break;
            }
            case 3: {
                boolean linkUp = data.readInt() != 0;
                module.executor.post(Closures.bind(EthernetModule.LINK_STATE_CHANGED,
                        module, "eth0", linkUp));
                break;
            }
            case 4: {
                int state = data.readInt();
                module.executor.post(Closures.bind(EthernetModule.CONNECT_STATE_CHANGED,
                        module, "eth0", state));
                break;
            }
            case 5: {
                // The name comes before the flag in the parcel, so reading them in the other order
                // would misparse both.
                String iface = data.readString();
                boolean available = data.readInt() != 0;
                module.executor.post(Closures.bind(EthernetModule.AVAILABILITY_CHANGED,
                        module, iface, available));
                break;
            }
            case 6: {
                String iface = data.readString();
                boolean enable = data.readInt() != 0;
                module.executor.post(Closures.bind(EthernetModule.ENABLE_CHANGED,
                        module, iface, enable));
                break;
            }
            case 7: {
                String iface = data.readString();
                boolean linkUp = data.readInt() != 0;
                module.executor.post(Closures.bind(EthernetModule.LINK_STATE_CHANGED,
                        module, iface, linkUp));
                break;
            }
            case 8: {
                String iface = data.readString();
                int state = data.readInt();
                module.executor.post(Closures.bind(EthernetModule.CONNECT_STATE_CHANGED,
                        module, iface, state));
                break;
            }
            default:
                // Other codes go to Binder's default handling, which serves the system codes and
                // returns false for the rest.
                return super.onTransact(code, data, reply, flags);
        }
        // Handled events leave the reply empty.
        return true;
    }
}
