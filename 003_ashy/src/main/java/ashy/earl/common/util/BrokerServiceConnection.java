/*
 * Forwards both ServiceConnection callbacks to the owning broker's static handlers and ignores the
 * component name. Which thread they arrive on depends on how the broker bound: inline on the
 * delivering thread, or queued on the main thread.
 */
package ashy.earl.common.util;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public final class BrokerServiceConnection implements ServiceConnection {
    public final ServiceBroker broker;

    public BrokerServiceConnection(ServiceBroker broker) {
        this.broker = broker;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        ServiceBroker.handleServiceConnected(broker, service);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        ServiceBroker.handleServiceDisconnected(broker);
    }
}
