/*
 * Subclass of PingStanza that adds no fields or behavior.
 */
package app.im;

import xmpp.stanza.PingStanza;

public final class ImSessionException extends PingStanza {}
