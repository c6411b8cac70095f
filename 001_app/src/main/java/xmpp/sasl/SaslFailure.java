/*
 * Builds an XMPP SASL failure element, placing the condition inside it as an empty child element.
 */
package xmpp.sasl;

import xmpp.packet.Stanza;

public final class SaslFailure extends Stanza {

	public SaslFailure(String condition) {
        this.condition = condition;
    }
    
    @Override
    public String toXml() {
        StringBuilder stanza = new StringBuilder();
        stanza.append("<failure xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\">");
        if (condition != null && condition.trim().length() > 0) {
            // For example, condition not-authorized gives a failure element containing
            // <not-authorized/>, while a null or blank condition gives an empty failure element.
            stanza.append("<");
            stanza.append(condition);
            stanza.append("/>");
        }
        stanza.append("</failure>");
        return stanza.toString();
    }

	public final String condition;
}
