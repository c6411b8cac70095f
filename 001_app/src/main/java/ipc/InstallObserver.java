package ipc;

import android.os.IInterface;

/**
 * Observer the package module calls when an install ends (descriptor
 * "ashy.earl.valberen.module.IPackageInstallObserver").
 */
public interface InstallObserver extends IInterface {
}
