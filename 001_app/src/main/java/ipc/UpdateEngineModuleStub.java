/*
 * Abstract Binder base for IUpdateEngineModule that holds only a version constant of zero.
 */
package ipc;

import android.os.Binder;

public abstract class UpdateEngineModuleStub extends Binder implements IUpdateEngineModule {
    public static final int version = 0;
}
