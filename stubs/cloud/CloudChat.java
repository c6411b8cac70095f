/*
 * Stand-in for the cloud, used by the tests and the start (not the real cloud): its chat (CS)
 * node, an embedded Apache Vysper XMPP server on loopback. A device logs in as
 * {user_id}@{domain} with its chat_token as password (accounts are made by signin_client), and
 * the cloud pushes remote commands to it as chat messages from cloud@{domain}. Messages the
 * devices send to the cloud (or to any user who is offline) are kept.
 */
package cloud;

import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.vysper.mina.StanzaLoggingFilter;
import org.apache.vysper.mina.MinaBackedSessionContext;
import org.apache.vysper.mina.XmppIoHandlerAdapter;
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory;
import org.apache.vysper.storage.StorageProviderRegistry;
import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.delivery.failure.IgnoreFailureStrategy;
import org.apache.vysper.xmpp.modules.extension.xep0119_xmppping.XmppPingModule;
import org.apache.vysper.xmpp.modules.extension.xep0160_offline_storage.OfflineStorageProvider;
import org.apache.vysper.xmpp.server.Endpoint;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.protocol.SessionStateHolder;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.server.SessionState;
import org.apache.vysper.xmpp.server.XMPPServer;
import org.apache.vysper.xmpp.stanza.MessageStanza;
import org.apache.vysper.xmpp.stanza.MessageStanzaType;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;
import org.apache.vysper.xmpp.state.resourcebinding.BindException;
import org.apache.vysper.xmpp.state.resourcebinding.ResourceRegistry;
import org.apache.vysper.xmpp.uuid.UUIDGenerator;
import org.apache.vysper.xml.fragment.XMLElement;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class CloudChat {
    /** The text around a remote command's JSON, as the device's ImManager.parseControlJson reads it. */
    static final String CONTROL_PREFIX = "[@ds_control@][[##json##:";
    static final String CONTROL_SUFFIX = "]]";

    private static final String ATTRIBUTE_REQUESTED_RESOURCE = "cloudRequestedResource";
    /** The resource the bind request being handled on this thread asks for. */
    private static final ThreadLocal<String> REQUESTED_RESOURCE = new ThreadLocal<>();

    final String domain;
    private final XMPPServer server;
    private final LoopbackEndpoint endpoint;
    private final AccountManagement accounts;
    private final Entity cloud;
    /** Chat messages that reached no online resource: {from, to, body}, oldest first. */
    final List<Map<String, Object>> received = new ArrayList<>();

    CloudChat(String domain, int port) throws Exception {
        this.domain = domain;
        server = new XMPPServer(domain);
        MemoryStorageProviderRegistry registry = new MemoryStorageProviderRegistry();
        registry.add(new OfflineRecorder());
        server.setStorageProviderRegistry(registry);
        accounts = (AccountManagement) ((StorageProviderRegistry) registry).retrieve(AccountManagement.class);
        endpoint = new LoopbackEndpoint(port);
        server.addEndpoint(endpoint);
        // No certificate: an empty key store. The device logs in without TLS (below), so STARTTLS
        // is never taken up.
        server.setTLSCertificateInfo((java.io.InputStream) null, "none");
        server.start();
        ServerRuntimeContext context = server.getServerRuntimeContext();
        // The device connects without TLS (SecurityMode.disabled) unless its env name is a
        // public one, so STARTTLS is offered but not required.
        context.getServerFeatures().setStartTLSRequired(false);
        // Vysper 0.7 binds a generated resource whatever the client asks for; the CS node binds the
        // one asked for (e.g. "signage-server") while no session holds it.
        ResourceRegistry bound = context.getResourceRegistry();
        java.lang.reflect.Field ids = ResourceRegistry.class.getDeclaredField("resourceIdGenerator");
        ids.setAccessible(true);
        UUIDGenerator generated = (UUIDGenerator) ids.get(bound);
        ids.set(bound, (UUIDGenerator) () -> {
            String asked = REQUESTED_RESOURCE.get();
            return asked != null && bound.getSessionContext(asked) == null ? asked : generated.create();
        });
        server.addModule(new XmppPingModule());
        cloud = EntityImpl.parse("cloud@" + domain);
        setAccount("cloud", UUID.randomUUID().toString());
    }

    int port() {
        return endpoint.boundPort;
    }

    /** Creates the account [user]@domain or gives it a new password. */
    synchronized void setAccount(String user, String password) {
        try {
            Entity jid = EntityImpl.parse(user + "@" + domain);
            if (accounts.verifyAccountExists(jid)) {
                accounts.changePassword(jid, password);
            } else {
                accounts.addUser(jid, password);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Can't set chat account " + user, e);
        }
    }

    /** Sends [body] as a chat message from cloud@domain to every resource of [user]; true when one is online. */
    boolean send(String user, String body) {
        try {
            Entity to = EntityImpl.parse(user + "@" + domain);
            boolean online = !sessions(to).isEmpty();
            Stanza stanza = StanzaBuilder.createMessageStanza(cloud, to, MessageStanzaType.CHAT, null, body).build();
            server.getServerRuntimeContext().getStanzaRelay().relay(to, stanza,
                    IgnoreFailureStrategy.IGNORE_FAILURE_STRATEGY);
            return online;
        } catch (Exception e) {
            throw new IllegalStateException("Can't send to " + user, e);
        }
    }

    /** The full JIDs (user@domain/resource) of [user]'s sessions. */
    List<String> resources(String user) {
        List<String> out = new ArrayList<>();
        Entity bare = EntityImpl.parseUnchecked(user + "@" + domain);
        for (String resource : server.getServerRuntimeContext().getResourceRegistry().getBoundResources(bare, false)) {
            out.add(bare.getFullQualifiedName() + "/" + resource);
        }
        return out;
    }

    /** While true the chat reads and answers nothing, as a dead link would (pings go unanswered). */
    void silence(boolean silent) {
        endpoint.silent = silent;
    }

    /** Ends every session of [user] as a dropped connection would; returns how many. */
    int drop(String user) {
        List<SessionContext> sessions = sessions(EntityImpl.parseUnchecked(user + "@" + domain));
        for (SessionContext session : sessions) {
            session.endSession(SessionContext.SessionTerminationCause.CONNECTION_ABORT);
        }
        return sessions.size();
    }

    private List<SessionContext> sessions(Entity bare) {
        List<SessionContext> list = server.getServerRuntimeContext().getResourceRegistry().getSessions(bare);
        return list == null ? new ArrayList<>() : list;
    }

    void stop() {
        server.stop();
    }

    /** Vysper's offline storage: keeps the messages no online resource took. */
    private final class OfflineRecorder implements OfflineStorageProvider {
        private final List<Stanza> stored = new ArrayList<>();

        @Override
        public void receive(Stanza stanza) {
            synchronized (received) {
                stored.add(stanza);
                if (MessageStanza.isOfType(stanza)) {
                    String body;
                    try {
                        body = new MessageStanza(stanza).getBody(null);
                    } catch (Exception e) {
                        body = null;
                    }
                    received.add(Json.map(
                            "from", stanza.getFrom() == null ? "" : stanza.getFrom().getFullQualifiedName(),
                            "to", stanza.getTo() == null ? "" : stanza.getTo().getFullQualifiedName(),
                            "body", body));
                }
            }
        }

        @Override
        public Collection<Stanza> getStanzasForBareJID(String bareJid) {
            synchronized (received) {
                List<Stanza> out = new ArrayList<>();
                for (Stanza s : new ArrayList<>(stored)) {
                    if (s.getTo() != null && s.getTo().getBareJID().getFullQualifiedName().equals(bareJid)) {
                        out.add(s);
                        stored.remove(s);
                    }
                }
                return out;
            }
        }
    }

    /** The text of iq/bind/resource in [message], else null. */
    private static String requestedResource(Object message) {
        if (!(message instanceof Stanza) || !"iq".equals(((Stanza) message).getName())) {
            return null;
        }
        for (XMLElement bind : ((Stanza) message).getInnerElementsNamed("bind")) {
            for (XMLElement resource : bind.getInnerElementsNamed("resource")) {
                if (resource.getInnerText() != null) {
                    return resource.getInnerText().getText();
                }
            }
        }
        return null;
    }

    /**
     * Vysper's TCPEndpoint, bound to the loopback address only (port 0 picks a free port), whose
     * streams need no TLS.
     */
    private static final class LoopbackEndpoint implements Endpoint {
        volatile boolean silent;
        private final int port;
        private int boundPort;
        private ServerRuntimeContext context;
        private NioSocketAcceptor acceptor;

        LoopbackEndpoint(int port) {
            this.port = port;
        }

        @Override
        public void setServerRuntimeContext(ServerRuntimeContext context) {
            this.context = context;
        }

        @Override
        public void start() throws IOException {
            NioSocketAcceptor a = new NioSocketAcceptor();
            DefaultIoFilterChainBuilder chain = new DefaultIoFilterChainBuilder();
            chain.addLast("xmppCodec", new ProtocolCodecFilter(new XMPPProtocolCodecFactory()));
            chain.addLast("loggingFilter", new StanzaLoggingFilter());
            a.setFilterChainBuilder(chain);
            XmppIoHandlerAdapter handler = new XmppIoHandlerAdapter() {
                @Override
                public void sessionCreated(IoSession session) throws Exception {
                    SessionStateHolder holder = new SessionStateHolder();
                    // Vysper's session, binding the resource its client asked for (see the constructor)
                    session.setAttribute(ATTRIBUTE_VYSPER_SESSION, new MinaBackedSessionContext(context, holder, session) {
                        @Override
                        public String bindResource() throws BindException {
                            REQUESTED_RESOURCE.set((String) session.getAttribute(ATTRIBUTE_REQUESTED_RESOURCE));
                            try {
                                return super.bindResource();
                            } finally {
                                REQUESTED_RESOURCE.remove();
                            }
                        }
                    });
                    session.setAttribute(ATTRIBUTE_VYSPER_SESSIONSTATEHOLDER, holder);
                    // Vysper offers SASL only once a stream is encrypted. On loopback the device
                    // logs in without TLS, so a new stream starts as if STARTTLS had been done.
                    holder.setState(SessionState.ENCRYPTED);
                }

                @Override
                public void messageReceived(IoSession session, Object message) throws Exception {
                    if (silent) {
                        return;
                    }
                    String asked = requestedResource(message);
                    if (asked != null) {
                        session.setAttribute(ATTRIBUTE_REQUESTED_RESOURCE, asked);
                    }
                    super.messageReceived(session, message);
                }
            };
            handler.setServerRuntimeContext(context);
            a.setHandler(handler);
            a.setReuseAddress(true);
            a.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            boundPort = a.getLocalAddress().getPort();
            acceptor = a;
        }

        @Override
        public void stop() {
            if (acceptor != null) {
                acceptor.unbind();
                acceptor.dispose();
            }
        }
    }
}
