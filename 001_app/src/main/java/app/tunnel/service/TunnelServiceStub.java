package app.tunnel.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import app.binding.ParcelDecoder;

import ashy.earl.libtunnel.TunnelNative;
import ashy.earl.libtunnel.TunnelService;
import ashy.earl.libtunnel.TunnelStatusInfo;

import java.util.ArrayList;

/**
 * The binder TunnelService hands out (descriptor ashy.earl.libtunnel.ITunnelService). Tunnels are
 * kept in service.tunnels by local port; the native manager is started with the first tunnel and
 * shut down with the last.
 * Codes: 1 startTunnel(TunnelConfig): boolean, 2 stopTunnel(localPort), 3 getStatus(localPort):
 * TunnelStatusInfo (null for an unknown port), 4 listTunnels(): String[] of local ports.
 */
public final class TunnelServiceStub extends Binder {
    public static final String DESCRIPTOR = "ashy.earl.libtunnel.ITunnelService";
    public final TunnelService service;

    public TunnelServiceStub(TunnelService service) {
        this.service = service;
    }

    public boolean startTunnel(TunnelConfig config) {
        if (config == null) {
            return false;
        }
        synchronized (service.tunnels) {
            TunnelConnection old = (TunnelConnection) service.tunnels.remove(config.key());
            if (old != null) {
                ParcelDecoder.logInfo("TunnelService", "replace tunnel on port " + config.key());
                old.stop();
            }
            ensureNativeManager();
            TunnelConnection connection = new TunnelConnection(config);
            if (!connection.start()) {
                ParcelDecoder.logError("TunnelService", null, "start tunnel failed: " + config, null);
                if (service.tunnels.isEmpty()) {
                    service.shutdownNativeManager();
                }
                return false;
            }
            service.tunnels.put(config.key(), connection);
            ParcelDecoder.logInfo("TunnelService", "tunnel started: " + config);
            return true;
        }
    }

    public void stopTunnel(String localPort) {
        synchronized (service.tunnels) {
            TunnelConnection connection = (TunnelConnection) service.tunnels.remove(localPort);
            if (connection == null) {
                return;
            }
            connection.stop();
            if (service.tunnels.isEmpty()) {
                service.shutdownNativeManager();
            }
        }
    }

    public TunnelStatusInfo getStatus(String localPort) {
        TunnelConnection connection;
        synchronized (service.tunnels) {
            connection = (TunnelConnection) service.tunnels.get(localPort);
        }
        return connection == null ? null : connection.getStatus();
    }

    public String[] listTunnels() {
        synchronized (service.tunnels) {
            return new ArrayList<String>(service.tunnels.keySet()).toArray(new String[0]);
        }
    }

    private void ensureNativeManager() {
        synchronized (service) {
            if (!service.nativeManagerStarted) {
                try {
                    ParcelDecoder.logInfo("TunnelService", "initManager: " + TunnelNative.initManager());
                    service.nativeManagerStarted = true;
                } catch (LinkageError e) {
                    // libtunnel is not loadable here: the tunnel start reports the error.
                    ParcelDecoder.logError("TunnelService", e, "libtunnel unavailable", null);
                }
            }
        }
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code == INTERFACE_TRANSACTION) {
            reply.writeString(DESCRIPTOR);
            return true;
        }
        if (code < IBinder.FIRST_CALL_TRANSACTION || code > 4) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        switch (code) {
            case 1: {
                TunnelConfig config = data.readInt() != 0 ? new TunnelConfig(data) : null;
                boolean ok = startTunnel(config);
                reply.writeNoException();
                reply.writeInt(ok ? 1 : 0);
                return true;
            }
            case 2:
                stopTunnel(data.readString());
                reply.writeNoException();
                return true;
            case 3: {
                TunnelStatusInfo info = getStatus(data.readString());
                reply.writeNoException();
                if (info == null) {
                    reply.writeInt(0);
                } else {
                    reply.writeInt(1);
                    info.writeToParcel(reply, 0);
                }
                return true;
            }
            default:
                String[] ports = listTunnels();
                reply.writeNoException();
                reply.writeStringArray(ports);
                return true;
        }
    }
}
