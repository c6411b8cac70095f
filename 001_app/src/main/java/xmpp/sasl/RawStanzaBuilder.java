/*
 * Like RawStanza, toXml returns whatever the shared StringBuilder holds at the moment of the call.
 */
package xmpp.sasl;

import xmpp.packet.Stanza;

public final class RawStanzaBuilder extends Stanza {

    public RawStanzaBuilder(StringBuilder builder) {
    	this.builder = builder;
    }
    
    @Override
    public String toXml() {
        return builder.toString();
    }
    
    public final StringBuilder builder;
}
