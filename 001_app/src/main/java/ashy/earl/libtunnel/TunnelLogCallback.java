package ashy.earl.libtunnel;

import app.base.SerializableMarker;

/**
 * Handed to TunnelNative.startTunnel, which reports log lines and status changes through it.
 */
@SerializableMarker
public interface TunnelLogCallback {
    @SerializableMarker
    void onLog(int level, long id, String message);

    @SerializableMarker
    void onStatusChanged(long id, TunnelStatusInfo status);
}
