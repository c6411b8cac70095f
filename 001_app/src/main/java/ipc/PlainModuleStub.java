/*
 * Abstract Binder base for PlainModule that holds only a version constant of zero.
 */
package ipc;

import android.os.Binder;

public abstract class PlainModuleStub extends Binder implements PlainModule {
    public static final int version = 0;
}
