package xmpp.packet;

/**
 * A top-level XML element sent on the XMPP stream outside the packet types (SASL elements).
 */
public abstract class Stanza {
    public abstract String toXml();

    @Override
    public String toString() {
        return toXml();
    }
}
