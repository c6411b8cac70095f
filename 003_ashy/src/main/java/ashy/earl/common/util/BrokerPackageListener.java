/*
 * Holds its broker; ServiceBroker registers it with PackageMonitor while a connection is
 * requested.
 */
package ashy.earl.common.util;

public final class BrokerPackageListener extends ChangeListener {
    public final ServiceBroker broker;

    public BrokerPackageListener(ServiceBroker broker) {
        this.broker = broker;
    }
}
