/*
 * Binder interface type that UpdateEngineModuleProxy implements; it declares no methods itself.
 */
package ipc;

import android.os.IInterface;

public interface IUpdateEngineModule extends IInterface {
}
