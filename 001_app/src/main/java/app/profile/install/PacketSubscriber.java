package app.profile.install;

import app.filter.PacketMatcher;
import app.packet.PacketData;

/**
 * A packet processor with its optional filter; a null filter takes every packet.
 */
public final class PacketSubscriber {
    /** Receives the packets that pass the filter. */
    public interface Processor {
        void processPacket(PacketData packet);
    }

    public final Processor processor;
    public final PacketMatcher filter;

    public PacketSubscriber(Processor processor, PacketMatcher filter) {
        this.processor = processor;
        this.filter = filter;
    }
}
