/*
 * Builds an XMPP SASL success element, carrying data as its text only when it is non-null and not
 * blank.
 */
package xmpp.sasl;

import xmpp.packet.Stanza;

public final class SaslSuccess extends Stanza {

	public SaslSuccess(String data) {
        this.data = data;
    }
    
    @Override
    public String toXml() {
        StringBuilder stanza = new StringBuilder();
        stanza.append("<success xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\">");
        // The data is appended untrimmed, exactly as given.
        if (data != null && data.trim().length() > 0)
            stanza.append(this.data);
        stanza.append("</success>");
        return stanza.toString();
    }
    
    public final String data;
}
