package app.packet;

import org.jivesoftware.smack.packet.Packet;

/**
 * A packet handed to the subscribers of a SubscriberRegistry.
 */
public abstract class PacketData extends Packet {
}
