package ipc;

import android.os.IInterface;

/**
 * Callback the shell's adb module calls with wireless-debugging pairing events (descriptor
 * "ashy.earl.valberen.module.IAdbCallback").
 */
public interface AdbTarget extends IInterface {
}
