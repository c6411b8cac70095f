package app.im

import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smack.provider.IQProvider
import org.jivesoftware.smackx.ping.packet.Ping
import org.xmlpull.v1.XmlPullParser

/**
 * Parses the `ping` element of namespace `urn:xmpp:ping` into a [Ping].
 */
class ImPingProvider : IQProvider {
    override fun parseIQ(parser: XmlPullParser): IQ = Ping()
}
