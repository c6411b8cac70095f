/*
 * Client for the shell service's "file" module. It looks up remote file handles by path, creates
 * files through those handles, and asks the service to repair a path's permissions. Every call
 * returns null or false when binder is null or the service call throws, so a false result does not
 * say which step failed.
 */
package adb;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.io.IOException;

import ipc.FileModuleProxy;
import ipc.IFileModule;
import ipc.RemoteFileHandle;

public final class FileModule extends ServiceProxy {

    public static volatile FileModule instance;

    public static FileModule getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (FileModule.class) {
            if (instance == null) {
                instance = new FileModule("file", true);
            }
            return instance;
        }
    }

    @Override
    public IInterface createInterface(IBinder binder) {
        IInterface local = binder.queryLocalInterface("ashy.earl.valberen.module.IFileModule");
        if (local != null && local instanceof IFileModule) {
            return (IFileModule) local;
        }
        FileModuleProxy proxy = new FileModuleProxy();
        proxy.remote = binder;
        return proxy;
    }

    public FileModule(String name, boolean singleThread) {
        super(name, singleThread);
    }

    /**
     * Returns the handle that openFile gives for path, or null when binder is null or the call
     * throws RemoteException.
     */
    public RemoteFileHandle getFileInfo(String path) {
        IFileModule interfaze = (IFileModule) binder;
        if (interfaze == null) {
            return null;
        }
        try {
            return ((FileModuleProxy) interfaze).openFile(path);
        } catch (RemoteException ignore) {
            return null;
        }
    }

    /**
     * Creates the file with the shell's rights; false when disconnected or when it fails.
     */
    public boolean createFile(String path) {
        // Disconnection and remote failure both show up here as a null handle.
        RemoteFileHandle handle = getFileInfo(path);
        if (handle == null) {
            return false;
        }
        try {
            // An IOException from the handle counts as failure.
            return handle.create();
        } catch (IOException ignore) {
            return false;
        }
    }

    /**
     * Makes the file readable and writable by this app again.
     */
    public boolean fixPermission(String path) {
        IFileModule interfaze = (IFileModule) binder;
        if (interfaze == null) {
            return false;
        }
        try {
            // The service's boolean is returned as is.
            return ((FileModuleProxy) interfaze).fixPermission(path);
        } catch (RemoteException ignore) {
            return false;
        }
    }
}
