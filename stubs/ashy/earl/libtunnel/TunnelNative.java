/*
 * Stand-in for the native libtunnel (libtunnel.so cannot load here): the called members only.
 * startTunnel connects to the proxy address (host:port) over TCP and keeps the tunnel under a new
 * id while that connection holds; the forwarding itself (local port, secret, rules) is not done on
 * this host.
 */
package ashy.earl.libtunnel;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public abstract class TunnelNative {
    private static final Map<Long, Socket> tunnels = new HashMap<>();
    private static long lastId;

    public static int initManager() {
        return 0;
    }

    public static synchronized int shutdownManager() {
        for (Socket socket : tunnels.values()) {
            close(socket);
        }
        tunnels.clear();
        return 0;
    }

    /** The new tunnel's id, or -1 when the proxy cannot be reached. */
    public static long startTunnel(String proxyAddress, String localPort, String secretKey, String[] forwardRules, TunnelLogCallback callback) {
        Socket socket = new Socket();
        try {
            int colon = proxyAddress.lastIndexOf(':');
            socket.connect(new InetSocketAddress(proxyAddress.substring(0, colon), Integer.parseInt(proxyAddress.substring(colon + 1))), 10_000);
        } catch (IOException | RuntimeException e) {
            close(socket);
            callback.onLog(6, 0, "connect to " + proxyAddress + " failed: " + e);
            return -1;
        }
        long id;
        synchronized (TunnelNative.class) {
            id = ++lastId;
            tunnels.put(id, socket);
        }
        callback.onStatusChanged(id, new TunnelStatusInfo(1, proxyAddress));
        // What the proxy sends is dropped; its end of the connection ends the tunnel.
        Thread watch = new Thread(() -> {
            try {
                socket.getInputStream().transferTo(OutputStream.nullOutputStream());
            } catch (IOException e) {
                // closed here or reset by the proxy
            }
            Socket held;
            synchronized (TunnelNative.class) {
                held = tunnels.remove(id);
            }
            if (held != null) {
                close(held);
                callback.onStatusChanged(id, new TunnelStatusInfo(2, "proxy " + proxyAddress + " closed the connection"));
            }
        }, "tunnel-" + id);
        watch.setDaemon(true);
        watch.start();
        return id;
    }

    public static int stopTunnel(long tunnelId) {
        Socket socket;
        synchronized (TunnelNative.class) {
            socket = tunnels.remove(tunnelId);
        }
        if (socket == null) {
            return -1;
        }
        close(socket);
        return 0;
    }

    /** Null for a tunnel not held (never started, stopped or dropped). */
    public static synchronized TunnelStatusInfo getStatus(long tunnelId) {
        Socket socket = tunnels.get(tunnelId);
        return socket == null ? null : new TunnelStatusInfo(1, socket.getInetAddress().getHostAddress() + ":" + socket.getPort());
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
