/*
 * Implements NetCoreModule over a binder: each method writes the interface token and its arguments
 * into a pooled Parcel and calls transact on remote with a fixed per-method code. Methods with a
 * reply call readException before reading the result, so a remote failure is rethrown here;
 * setDns, configureInterface and restart are one-way with no reply. Every Parcel is recycled in
 * finally, even when transact or reading throws.
 */
package app.netcore.ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import app.data.FatalError;
import app.aidl.Closer;
import com.dorsazo.data.ClientInfo;
import com.dorsazo.data.DnsInfo;
import com.dorsazo.data.EnvInfo;
import com.dorsazo.data.Lookup;
import com.dorsazo.data.NetCoreConfig;
import com.dorsazo.data.TimeSyncInfo;
import com.dorsazo.data.Token;
import com.dorsazo.data.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * AIDL proxy for {@link NetCoreModule}.
 */
public final class NetCoreModuleProxy implements NetCoreModule {
    /**
     * Must be set before any call; when it is null, every transact fails with a
     * NullPointerException.
     */
    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return remote;
    }

    @Override
    public NetCoreConfig getConfig() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.dorsazo.module.netcore.INetCoreModule");
            // Flag 0 makes the call synchronous. Code 8 must match the receiver's numbering, which
            // does not follow NetCoreModule's declaration order.
            remote.transact(8, data, reply, 0);
            // Must come before the read: it consumes the exception header at the front of the
            // reply and rethrows any exception the remote side recorded.
            reply.readException();
            // Closer decodes the object with NetCoreConfig's CREATOR; the cast assumes the reply
            // holds that type.
            return (NetCoreConfig) Closer.readTypedObject(reply, NetCoreConfig.CREATOR);
        } finally {
            // Reply is recycled before data, and both run even when transact or readException
            // throws.
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public EnvInfo getEnvInfo() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.dorsazo.module.netcore.INetCoreModule");
            remote.transact(1, data, reply, 0);
            reply.readException();
            return (EnvInfo) Closer.readTypedObject(reply, EnvInfo.CREATOR);
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public ClientInfo getClientInfo() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.dorsazo.module.netcore.INetCoreModule");
            // Code 3 here and 4 in getUserInfo, the reverse of their declaration order in
            // NetCoreModule.
            remote.transact(3, data, reply, 0);
            reply.readException();
            return (ClientInfo) Closer.readTypedObject(reply, ClientInfo.CREATOR);
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public UserInfo getUserInfo() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.dorsazo.module.netcore.INetCoreModule");
            remote.transact(4, data, reply, 0);
            reply.readException();
            return (UserInfo) Closer.readTypedObject(reply, UserInfo.CREATOR);
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public TimeSyncInfo getTimeSync() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.dorsazo.module.netcore.INetCoreModule");
            // Code 6, while getToken uses 5; each code selects the receiver's method, so codes
            // cannot be swapped between getters.
            remote.transact(6, data, reply, 0);
            reply.readException();
            return (TimeSyncInfo) Closer.readTypedObject(reply, TimeSyncInfo.CREATOR);
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public Token getToken() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.dorsazo.module.netcore.INetCoreModule");
            remote.transact(5, data, reply, 0);
            reply.readException();
            return (Token) Closer.readTypedObject(reply, Token.CREATOR);
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public List getAddresses() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.dorsazo.module.netcore.INetCoreModule");
            remote.transact(7, data, reply, 0);
            reply.readException();
            // The reply holds a string list, so the raw List contains Strings; a null list written
            // by the remote, with a negative length, comes back as null.
            return reply.createStringArrayList();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public DnsInfo getDnsInfo(String host) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.dorsazo.module.netcore.INetCoreModule");
            // The host string follows the token, and the receiver reads arguments in this order.
            data.writeString(host);
            remote.transact(9, data, reply, 0);
            reply.readException();
            return (DnsInfo) Closer.readTypedObject(reply, DnsInfo.CREATOR);
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public Lookup getLookup() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.dorsazo.module.netcore.INetCoreModule");
            remote.transact(2, data, reply, 0);
            reply.readException();
            return (Lookup) Closer.readTypedObject(reply, Lookup.CREATOR);
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public byte[] fetchBytes(String url) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.dorsazo.module.netcore.INetCoreModule");
            data.writeString(url);
            remote.transact(18, data, reply, 0);
            reply.readException();
            // createByteArray returns null when the remote wrote a null array, so a null result
            // differs from an empty one.
            return reply.createByteArray();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public boolean isBlocked(String host) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.dorsazo.module.netcore.INetCoreModule");
            data.writeString(host);
            remote.transact(16, data, reply, 0);
            reply.readException();
            // The boolean arrives as an int: 0 gives false, and any other value, such as 1, gives
            // true.
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public boolean isReachable(String url) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.dorsazo.module.netcore.INetCoreModule");
            data.writeString(url);
            remote.transact(14, data, reply, 0);
            reply.readException();
            // Same int-to-boolean decoding as isBlocked.
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void setDns(DnsInfo dnsInfo) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.dorsazo.module.netcore.INetCoreModule");
            // Closer writes dnsInfo with flag 0; Closer also decides how a null dnsInfo is
            // encoded.
            Closer.writeTypedObject(data, dnsInfo, 0);
            // Flag 1 is IBinder.FLAG_ONEWAY: transact returns without waiting, no reply is passed,
            // and a failure inside the remote implementation is not reported back.
            remote.transact(10, data, null, 1);
        } finally {
            data.recycle();
        }
    }

    @Override
    public void configureInterface(String str, int i, int i2, int i3, int i4, String str2) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.dorsazo.module.netcore.INetCoreModule");
            // The order string, four ints, string must match the receiver's reads; swapping two
            // writes puts values into the wrong parameters.
            data.writeString(str);
            data.writeInt(i);
            data.writeInt(i2);
            data.writeInt(i3);
            data.writeInt(i4);
            data.writeString(str2);
            remote.transact(13, data, null, 1);
        } finally {
            data.recycle();
        }
    }

    @Override
    public FatalError getState() {
        // This method declares no checked exception, so the whole transaction is wrapped and any
        // Throwable, RemoteException included, goes out through rethrow unwrapped.
        try {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.dorsazo.module.netcore.INetCoreModule");
                remote.transact(15, data, reply, 0);
                reply.readException();
                return (FatalError) Closer.readTypedObject(reply, FatalError.CREATOR);
            } finally {
                reply.recycle();
                data.recycle();
            }
        } catch (Throwable thrown) {
            // The method declares no checked exception; rethrow unchanged.
            throw rethrow(thrown);
        }
    }

    @Override
    public ArrayList getInterfaces() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.dorsazo.module.netcore.INetCoreModule");
            remote.transact(17, data, reply, 0);
            reply.readException();
            // Same decoding as getAddresses under code 17, but typed as ArrayList.
            return reply.createStringArrayList();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void registerCallback(NetCoreCallback cb, int expectedListener) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.dorsazo.module.netcore.INetCoreModule");
            // Writes cb's binder, or a null binder when cb is null, which gives the remote side a
            // way to call NetCoreCallback back.
            data.writeStrongInterface(cb);
            // The caller's listener id is sent with the callback.
            data.writeInt(expectedListener);
            // Synchronous although nothing is returned, so readException reports a failed
            // registration to the caller.
            remote.transact(11, data, reply, 0);
            reply.readException();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void restart() throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.dorsazo.module.netcore.INetCoreModule");
            // One-way under code 12: the method returns before the remote side acts and cannot
            // report its failure.
            remote.transact(12, data, null, 1);
        } finally {
            data.recycle();
        }
    }

    /**
     * The cast to T is unchecked and erased, so the original Throwable is thrown as it is even
     * when checked; the return type only lets the caller write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
