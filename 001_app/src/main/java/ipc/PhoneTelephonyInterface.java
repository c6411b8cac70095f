package ipc;

import android.os.IInterface;

/**
 * Binder interface with no declared methods; the calls live on the proxy. Descriptor
 * "ashy.earl.valberen.module.IPhoneTelephonyModule".
 */
public interface PhoneTelephonyInterface extends IInterface {
}
