/*
 * Abstract Binder base for INetworkManagementModule that holds only an initToken constant of zero.
 */
package ipc;

import android.os.Binder;

public abstract class NetworkManagementModuleStub extends Binder implements INetworkManagementModule {
    public static final int initToken = 0;
}
