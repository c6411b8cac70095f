/*
 * Decodes incoming binder transactions, dispatches them to the DorsazoService methods a subclass
 * implements, and writes each reply as a no-exception header followed by at most one value.
 * onTransact is the single entry point: it checks the interface token for call codes, answers the
 * descriptor query, then switches on the code. Codes 1, 4, 5 and 7 to 13 call interface methods
 * and mirror the layouts DorsazoServiceProxy writes; the other handled codes are answered inline,
 * code 6 by reading the server's lookup cache.
 */
package app.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.binding.ParcelDecoder;
import app.ipc.DorsazoServiceImpl;
import app.json.JsonUtils;
import app.json2.JsonCodec;
import kotlinx.serialization.internal.StringSerializer;
import app.util6.CollectionUtils;

import com.dorsazo.data.Lookup;

import java.util.ArrayList;
import java.util.List;

/**
 * Server side of IDorsazoService; subclasses supply the methods. Code 6 assumes the subclass is
 * DorsazoServiceImpl.
 */
public abstract class DorsazoServiceStub extends Binder implements DorsazoService {

    /**
     * Added to every case label; at 0 the labels equal the raw codes, so case 1 is
     * FIRST_CALL_TRANSACTION.
     */
    public static final int TRANSACTION_BASE = 0;

    @Override
    public IBinder asBinder() {
        // The stub is itself the Binder, so the local object and its binder are the same instance.
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Only call-range codes carry a token; INTERFACE_TRANSACTION lies above
        // LAST_CALL_TRANSACTION and skips this check, which throws SecurityException when the
        // token does not match.
        if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
            data.enforceInterface("com.dorsazo.server.aidl.IDorsazoService");
        }
        if (code == INTERFACE_TRANSACTION) {
            // Same string the proxies write as their interface token.
            reply.writeString("com.dorsazo.server.aidl.IDorsazoService");
            return true;
        }
        switch (code) {
            case TRANSACTION_BASE + 1: {
                // A null binder is accepted and registers a null client.
                IBinder binder = data.readStrongBinder();
                DorsazoClient client;
                if (binder == null) {
                    client = null;
                } else {
                    // Within one process this returns the client object itself, so callbacks skip
                    // parceling; across processes it returns null and the binder gets wrapped in a
                    // proxy.
                    IInterface iface = binder.queryLocalInterface("com.dorsazo.server.aidl.IDorsazoClient");
                    if (iface != null && iface instanceof DorsazoClient) {
                        client = (DorsazoClient) iface;
                    } else {
                        client = new DorsazoClientProxy();
                        ((DorsazoClientProxy) client).binder = binder;
                    }
                }
                registerClient(client);
                // Written only after registerClient returns; if it throws, the exception leaves
                // onTransact before any reply is written.
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_BASE + 2:
                // Reads the same binder argument as code 1, then replies with the header alone.
                IBinder binder = data.readStrongBinder();
                DorsazoClient client;
                if (binder == null) {
                    client = null;
                } else {
                    IInterface iface = binder.queryLocalInterface("com.dorsazo.server.aidl.IDorsazoClient");
                    if (iface != null && iface instanceof DorsazoClient) {
                        client = (DorsazoClient) iface;
                    } else {
                        client = null;
                    }
                }
                reply.writeNoException();
                return true;
            case TRANSACTION_BASE + 4:
                // Example: code 4 runs getState, then writes the header and the string, the order
                // DorsazoServiceProxy.getState reads them in.
                String state = getState();
                reply.writeNoException();
                reply.writeString(state);
                return true;
            case TRANSACTION_BASE + 5:
                String status = getStatus();
                reply.writeNoException();
                reply.writeString(status);
                return true;
            case TRANSACTION_BASE + 7:
                // The string argument is read before queryConfig runs; a null sent by the caller
                // reaches queryConfig as null.
                String queryResult = queryConfig(data.readString());
                reply.writeNoException();
                reply.writeString(queryResult);
                return true;
            case TRANSACTION_BASE + 8:
                String deviceId = getDeviceId();
                reply.writeNoException();
                reply.writeString(deviceId);
                return true;
            case TRANSACTION_BASE + 9:
                String uuid = getUuid();
                reply.writeNoException();
                reply.writeString(uuid);
                return true;
            case TRANSACTION_BASE + 10:
                String systemInfo = getSystemInfo();
                reply.writeNoException();
                reply.writeString(systemInfo);
                return true;
            case TRANSACTION_BASE + 11:
                String appVersion = getAppVersion();
                reply.writeNoException();
                reply.writeString(appVersion);
                return true;
            case TRANSACTION_BASE + 12:
                String firmwareVersion = getFirmwareVersion();
                reply.writeNoException();
                reply.writeString(firmwareVersion);
                return true;
            case TRANSACTION_BASE + 13:
                // No result, so only the header is written.
                reboot();
                reply.writeNoException();
                return true;
            case TRANSACTION_BASE + 3:
                // Fixed int 0 after the header; code 14 answers the same way with 1.
                reply.writeNoException();
                reply.writeInt(0);
                return true;
            case TRANSACTION_BASE + 14:
                reply.writeNoException();
                reply.writeInt(1);
                return true;
            case TRANSACTION_BASE + 6:
                // Base URLs of the "CS" lookup nodes, encoded as a JSON string list.
                String cs = null;
                // Throws ClassCastException unless this is an DorsazoServiceImpl. Reads the cache
                // entry under key 0L.
                Lookup lookup = (Lookup) ((DorsazoServiceImpl) this).server.lookupRepository.getLookupCache().get(0L);
                // A missing entry or an empty node list leaves cs null, and writeString(null)
                // reads back as null on the caller's side.
                if (lookup != null) {
                    List<Lookup.Node> nodes = lookup.nodeOf("CS");
                    if (nodes != null && nodes.isEmpty() == false) {
                        List<String> urls = new ArrayList<>(CollectionUtils.collectionSizeOrDefault(nodes, 10));
                        // Keeps node order and keeps duplicate base URLs.
                        for (Lookup.Node n : nodes) {
                            urls.add(n.baseUrl);
                        }
                        cs = JsonUtils.getJsonParser(JsonCodec.DEFAULT).encode(ParcelDecoder.listSerializer(StringSerializer.INSTANCE), urls);
                    }
                }
                reply.writeNoException();
                reply.writeString(cs);
                return true;
            case TRANSACTION_BASE + 15:
                // Wall-clock milliseconds on the service side at reply time.
                long now = System.currentTimeMillis();
                reply.writeNoException();
                reply.writeLong(now);
                return true;
            default:
                // Binder.onTransact handles the platform's own codes and returns false for any
                // code it does not handle.
                return super.onTransact(code, data, reply, flags);
        }
    }
}
