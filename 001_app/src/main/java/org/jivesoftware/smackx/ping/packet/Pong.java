package org.jivesoftware.smackx.ping.packet;

import org.jivesoftware.smack.packet.IQ;

/**
 * XEP-0199 ping answer: an empty IQ result carrying the ping's packet id.
 */
public class Pong extends IQ {
    public Pong() {
        setType(IQ.Type.RESULT);
    }

    /** The answer to [ping]: from and to swapped, same packet id. */
    public Pong(Ping ping) {
        setType(IQ.Type.RESULT);
        setFrom(ping.getTo());
        setTo(ping.getFrom());
        setPacketID(ping.getPacketID());
    }

    @Override
    public String getChildElementXML() {
        return null;
    }
}
