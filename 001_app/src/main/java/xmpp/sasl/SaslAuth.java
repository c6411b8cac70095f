/*
 * Builds an XMPP SASL auth element naming the mechanism, with the initial response as its text
 * when present.
 */
package xmpp.sasl;

import xmpp.packet.Stanza;

public final class SaslAuth extends Stanza {

	public SaslAuth(String mechanism, String response) {
        if (mechanism == null) {
            throw new NullPointerException("SASL mechanism name shouldn't be null.");
        }
        this.mechanism = mechanism;
        initialResponse = response;
    }
    
    @Override
    public String toXml() {
        StringBuilder stanza = new StringBuilder();
        stanza.append("<auth mechanism=\"").append(this.mechanism);
        stanza.append("\" xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\">");
        // A null or whitespace-only response yields an empty element; for example, mechanism PLAIN
        // with response "  " gives an auth element with no text inside.
        if (initialResponse != null && initialResponse.trim().length() > 0) {
            stanza.append(this.initialResponse);
        }
        stanza.append("</auth>");
        return stanza.toString();
    }
    
    public final String mechanism;
    public final String initialResponse;
}
