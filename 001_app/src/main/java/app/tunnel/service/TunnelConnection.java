package app.tunnel.service;

import app.binding.ParcelDecoder;

import ashy.earl.libtunnel.TunnelLogCallback;
import ashy.earl.libtunnel.TunnelNative;
import ashy.earl.libtunnel.TunnelStatusInfo;

/**
 * One tunnel run by the native library: started with its config, it keeps the native id and the
 * last status the library reported, and stops once.
 */
public final class TunnelConnection implements TunnelLogCallback {
    public final TunnelConfig config;
    public long tunnelId = 0;
    public TunnelStatusInfo status = new TunnelStatusInfo(0, "");

    public TunnelConnection(TunnelConfig config) {
        this.config = config;
    }

    /** Returns false when the native library refused the tunnel (id 0 or less). */
    public synchronized boolean start() {
        long id;
        try {
            id = TunnelNative.startTunnel(config.proxyAddress, config.localPort, config.secretKey,
                    config.forwardRules, this);
        } catch (LinkageError e) {
            // libtunnel is not loadable on this system (e.g. no native build for the host).
            status = new TunnelStatusInfo(2, "libtunnel unavailable: " + e);
            return false;
        }
        if (id <= 0) {
            status = new TunnelStatusInfo(2, "start failed: " + id);
            return false;
        }
        tunnelId = id;
        return true;
    }

    public synchronized void stop() {
        if (tunnelId <= 0) {
            return;
        }
        TunnelNative.stopTunnel(tunnelId);
        tunnelId = 0;
        status = new TunnelStatusInfo(3, "");
    }

    /** The native status while running, else the last known one. */
    public synchronized TunnelStatusInfo getStatus() {
        if (tunnelId > 0) {
            TunnelStatusInfo info = TunnelNative.getStatus(tunnelId);
            if (info != null) {
                status = info;
            }
        }
        return status;
    }

    @Override
    public void onLog(int level, long id, String message) {
        ParcelDecoder.logInfo("TunnelService", "tunnel[" + id + "] " + message);
    }

    @Override
    public void onStatusChanged(long id, TunnelStatusInfo info) {
        synchronized (this) {
            status = info;
        }
        ParcelDecoder.logInfo("TunnelService", "tunnel[" + id + "] " + info);
    }
}
