/*
 * Builds an XMPP SASL response element holding its data as text.
 */
package xmpp.sasl;

import xmpp.packet.Stanza;

public final class SaslResponse extends Stanza {
    
	public SaslResponse(String data) {
        // Blank or null data is normalized to null here, so toXml needs only a null check. For
        // example, "  " produces an empty response element, the same as the no-argument
        // constructor.
        if (data == null || data.trim().length() == 0)
        {
            this.data = null;
        }
        else
        {
            this.data = data;
        }
    }
    
	public SaslResponse() {  this.data = null; }
    
    @Override
    public String toXml() {
        StringBuilder stanza = new StringBuilder();
    	stanza.append("<response xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\">");
    	if (data != null)
    		stanza.append(this.data);
    	stanza.append("</response>");
    	return stanza.toString();
    }
    
    public final String data;
    
}
