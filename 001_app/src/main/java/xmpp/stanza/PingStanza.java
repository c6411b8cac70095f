package xmpp.stanza;

import org.jivesoftware.smackx.ping.packet.Ping;

/**
 * A ping IQ as a stanza type of its own.
 */
public class PingStanza extends Ping {
}
