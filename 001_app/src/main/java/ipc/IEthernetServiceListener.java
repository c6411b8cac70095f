package ipc;

import android.os.IInterface;

/**
 * Callback the ethernet module calls with link events (descriptor
 * "ashy.earl.valberen.module.IEthernetServiceListener").
 */
public interface IEthernetServiceListener extends IInterface {
}
