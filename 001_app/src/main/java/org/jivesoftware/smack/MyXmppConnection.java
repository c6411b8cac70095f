package org.jivesoftware.smack;

import com.dorsazo.data.LoginInfo;

import java.net.Socket;

/**
 * The IM connection: a Smack XMPPConnection that also keeps the token of the login attempt it
 * belongs to and the server it was opened to. It lives in Smack's package to reach the socket and
 * the listener collections that the manager clears on release.
 */
public class MyXmppConnection extends XMPPConnection {
    public final Object token;
    public final LoginInfo.Server server;

    public MyXmppConnection(ConnectionConfiguration config, Object token, LoginInfo.Server server) {
        super(config);
        this.token = token;
        this.server = server;
    }

    /** Sends [packet] on this connection. */
    public void send(org.jivesoftware.smack.packet.Packet packet) {
        sendPacket(packet);
    }

    /** The raw socket, or null before connect. */
    public Socket getSocket() {
        return socket;
    }

    /** Drops every connection listener, packet collector and packet listener. */
    public void clearListeners() {
        connectionListeners.clear();
        collectors.clear();
        recvListeners.clear();
    }
}
