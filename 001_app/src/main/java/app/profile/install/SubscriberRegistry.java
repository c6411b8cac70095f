package app.profile.install;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the packet subscribers by their processor.
 */
public final class SubscriberRegistry {
    /** The subscriber map, shared with whoever delivers packets. */
    public static final class Holder {
        public final Map<PacketSubscriber.Processor, PacketSubscriber> subscribers = new ConcurrentHashMap<>();
    }

    public final Holder holder = new Holder();

    public void add(PacketSubscriber.Processor processor, app.filter.PacketMatcher filter) {
        holder.subscribers.put(processor, new PacketSubscriber(processor, filter));
    }

    public void remove(PacketSubscriber.Processor processor) {
        holder.subscribers.remove(processor);
    }
}
