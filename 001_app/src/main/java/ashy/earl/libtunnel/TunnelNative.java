/*
 * Declares the native tunnel entry points, loading the tunnel library once, when the class is
 * first initialized.
 */
package ashy.earl.libtunnel;

public abstract class TunnelNative {
    static {
        System.loadLibrary("tunnel");
    }

    public static native int initManager();
    public static native int shutdownManager();
    /**
     * The returned id is the handle that stopTunnel and getStatus take afterwards.
     */
    public static native long startTunnel(String proxyAddress, String localPort, String secretKey, String[] forwardRules, TunnelLogCallback callback);
    public static native int stopTunnel(long tunnelId);
    public static native TunnelStatusInfo getStatus(long tunnelId);
}
