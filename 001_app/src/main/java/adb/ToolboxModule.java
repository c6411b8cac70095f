/*
 * Binds the remote toolbox module. createInterface returns the local PlainModule when the binder
 * lives in this process, or wraps the binder in a PlainModuleProxy.
 */
package adb;

import android.os.IBinder;
import android.os.IInterface;

import ipc.PlainModule;
import ipc.PlainModuleProxy;

public final class ToolboxModule extends ServiceProxy {
    public static ToolboxModule INST;

    public ToolboxModule(String name, boolean bindImmediately) {
        super(name, bindImmediately);
    }

    @Override
    public final IInterface createInterface(IBinder iBinder) {
        IInterface iInterface = iBinder.queryLocalInterface("ashy.earl.valberen.module.IToolboxModule");
        if (iInterface instanceof PlainModule) {
            return (PlainModule) iInterface;
        }
        PlainModuleProxy proxy = new PlainModuleProxy();
        proxy.remote = iBinder;
        return proxy;
    }
}
