package hal;

import android.os.IHwInterface;

/**
 * Stand-in for the vendor system-control HIDL interface (droidlogic/jalbevia ISystemControl), which
 * exists only on the real boxes. Only the members the program calls are declared.
 */
public interface RemoteHandle extends IHwInterface {
    /**
     * The registered service (HIDL ISystemControl.getService()); there is none off the device, so it
     * throws NoSuchElementException as HIDL does when the service is not registered.
     */
    static RemoteHandle getService() throws android.os.RemoteException {
        throw new java.util.NoSuchElementException("vendor system control service is not registered");
    }
}
