package app.profile.install;

import xmpp.packet.Stanza;

/**
 * Where a SASL exchange writes its stanzas.
 */
public interface Schedule {
    void send(Stanza stanza);
}
