package ipc;

import android.os.IInterface;

/**
 * Observer the network-management module calls with interface events (descriptor
 * "ashy.earl.valberen.module.INetworkManagementEventObserver").
 */
public interface InterfaceCallback extends IInterface {
}
