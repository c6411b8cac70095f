/*
 * A socket factory whose unbound sockets connect directly and ignore any proxy settings, while the
 * overloads that take a local address go to plain Socket constructors. For a hostname it resolves
 * all of the host's addresses and spreads successive connections across them using a static
 * counter that all instances share.
 */
package app.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

import javax.net.SocketFactory;

public final class ProxySocketFactory extends SocketFactory {

    // Round-robin position over the addresses a host resolves to.
    public static int nextIndex = 0;

    @Override
    public final Socket createSocket(String host, int port) throws IOException {
        Socket socket = new Socket(Proxy.NO_PROXY);
        InetAddress[] addresses = InetAddress.getAllByName(host);
        // The counter advances on every call and wraps by modulo. For example, with three resolved
        // addresses, successive calls use index 0, 1, 2, then 0 again.
        InetSocketAddress sockaddr = new InetSocketAddress(addresses[nextIndex++ % addresses.length], port);
        socket.connect(sockaddr);
        return socket;
    }

    @Override
    public final Socket createSocket(String host, int port, InetAddress clientAddress, int clientPort) throws IOException {
        // Resolves the host, binds to the given local address and port, and connects, all inside
        // the constructor.
        return new Socket(host, port, clientAddress, clientPort);
    }

    @Override
    public final Socket createSocket(InetAddress address, int port) throws IOException {
        Socket socket = new Socket(Proxy.NO_PROXY);
        InetSocketAddress sockaddr = new InetSocketAddress(address, port);
        socket.connect(sockaddr);
        return socket;
    }

    @Override
    public final Socket createSocket(InetAddress address, int port, InetAddress clientAddress, int clientPort) throws IOException {
        return new Socket(address, port, clientAddress, clientPort);
    }
}
