package ipc;

import android.os.IInterface;

/**
 * Binder interface with no methods; asBinder from IInterface is its whole contract.
 */
public interface OpaqueModule extends IInterface {
}
