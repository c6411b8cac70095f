/*
 * Receives log lines and status changes for a tunnel, identified by its long id.
 */
package ashy.earl.libtunnel;

import androidx.annotation.Keep;

@Keep
public interface TunnelLogCallback {
    @Keep
    void onLog(int level, long id, String message);

    @Keep
    void onStatusChanged(long id, TunnelStatusInfo status);
}
