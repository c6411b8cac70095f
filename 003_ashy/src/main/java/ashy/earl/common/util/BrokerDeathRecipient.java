/*
 * Routes a dead-binder notice for the broker's service into handleServiceDisconnected, the same
 * path as an ordinary disconnect.
 */
package ashy.earl.common.util;

import android.os.IBinder;

public final class BrokerDeathRecipient implements IBinder.DeathRecipient {
    public final ServiceBroker broker;

    public BrokerDeathRecipient(ServiceBroker broker) {
        this.broker = broker;
    }

    @Override
    public final void binderDied() {
        ServiceBroker.handleServiceDisconnected(broker);
    }
}
