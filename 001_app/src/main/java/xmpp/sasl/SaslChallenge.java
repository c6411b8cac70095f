/*
 * Builds an XMPP SASL challenge element with its data as text; null or whitespace-only data gives
 * an empty element.
 */
package xmpp.sasl;

import xmpp.packet.Stanza;

public final class SaslChallenge extends Stanza {

	public SaslChallenge(String data) {
        this.data = data;
    }
    
    @Override
    public String toXml() {
        StringBuilder stanza = new StringBuilder();
        stanza.append("<challenge xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\">");
        // Data with any non-blank character is appended untrimmed, as given.
        if (data != null && data.trim().length() > 0)
        	stanza.append(data);
        stanza.append("</challenge>");
        return stanza.toString();
    }
    
    public final String data;
    
}
