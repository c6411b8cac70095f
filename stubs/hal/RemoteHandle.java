package hal;

import android.os.IHwInterface;

/**
 * Stand-in for the vendor system-control HIDL interface (droidlogic/jalbevia ISystemControl), which
 * exists only on the real boxes. Only the members the program calls are declared.
 */
public interface RemoteHandle extends IHwInterface {
}
