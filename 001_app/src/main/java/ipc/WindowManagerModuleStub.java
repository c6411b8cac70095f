/*
 * Abstract Binder base implementing InstallCallback that holds only a version constant of zero.
 */
package ipc;

import android.os.Binder;

public abstract class WindowManagerModuleStub extends Binder implements InstallCallback {
    public static final int version = 0;
}
