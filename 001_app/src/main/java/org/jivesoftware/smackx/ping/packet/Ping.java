package org.jivesoftware.smackx.ping.packet;

import org.jivesoftware.smack.packet.IQ;

/**
 * XEP-0199 ping request (the smackx ping extension that later Smack versions ship; 3.2.1 has none).
 */
public class Ping extends IQ {
    public Ping() {
        setType(IQ.Type.GET);
    }

    @Override
    public String getChildElementXML() {
        return "<ping xmlns='urn:xmpp:ping' />";
    }
}
