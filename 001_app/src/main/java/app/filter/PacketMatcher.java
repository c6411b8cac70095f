package app.filter;

import app.packet.PacketData;

/**
 * Decides whether a subscriber is given a packet.
 */
public interface PacketMatcher {
    boolean accepts(PacketData packet);
}
