/*
 * Server-side binder that serves one of two interfaces, chosen by the mode given at construction.
 * Mode 0 answers version queries from ServerState and hands out module binders from
 * OpenApiManager, logging which package, uid and pid asked. Any other mode answers a recovery
 * request by listing matching files in the app's files directory and its sibling databases
 * directory, written as FileInfo parcelables. Both branches check the interface token for ordinary
 * codes, answer the descriptor query with their interface name and pass unknown codes to
 * Binder.onTransact.
 */
package app.ipc;

import app.core.ServerState;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.dorsazo.server.app.RecoveryCollectService;

import app.runtime.AppGlobals;
import app.binding.ParcelDecoder;
import app.openapi.OpenApiManager;
import app.media.PackageNameCache;
import app.recovery.FileInfo;

import java.io.File;
import java.util.ArrayList;

import app.util6.CollectionUtils;
import java.util.Collections;

public final class ServiceStub extends Binder implements IInterface {
    /**
     * Selects which interface this binder serves: 0 for the API, any other value for recovery
     * collection.
     */
    public final int mode;

    public ServiceStub(int mode) {
        this.mode = mode;
    }

    @Override
    public final IBinder asBinder() {
        switch(this.mode) {
            case 0: 
                return this;
            default: 
                return this;
        }
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean handled = true;
        switch (this.mode) {
            case 0:
                // Only codes in the user transaction range carry an interface token;
                // enforceInterface throws SecurityException if the caller's token differs.
                if (code >= 1 && code <= 0xFFFFFF) {
                    data.enforceInterface("com.dorsazo.open_bridge.IApi");
                }
                // 1598968902 is the interface descriptor transaction
                if (code == 1598968902) {
                    reply.writeString("com.dorsazo.open_bridge.IApi");
                } else if (code != 1) {
                    if (code != 2) {
                        // Unknown codes fall back to Binder's default handling, whose boolean
                        // becomes the return value.
                        handled = super.onTransact(code, data, reply, flags);
                    } else {
                        // Code 2 replies with an exception header followed by the version int, the
                        // layout a proxy reads with readException then readInt.
                        int version = ServerState.serverVersion;
                        reply.writeNoException();
                        reply.writeInt(version);
                    }
                } else {
                    // Code 1 reads the module name first. Any failure during lookup or logging
                    // leaves result null, so the caller still gets a normal reply holding a null
                    // binder instead of an exception.
                    String name = data.readString();
                    IBinder result = null;
                    try {
                        IBinder module = OpenApiManager.INSTANCE.getBinder(name);
                        int callingUid = Binder.getCallingUid();
                        int callingPid = Binder.getCallingPid();
                        // The log line records the module name, the caller's package, uid and pid,
                        // and the module's hash code, or the text "null" when no binder is
                        // registered under that name.
                        String message = "getModule[" + name + "] by " + PackageNameCache.getPackageNameForUid(callingUid)
                                + "[" + callingUid + "/" + callingPid + "] -> " + name + "@"
                                + String.valueOf(module != null ? Integer.valueOf(module.hashCode()) : null);
                        if (ParcelDecoder.ILoggerAccessible()) {
                            ParcelDecoder.ILoggerWarning("DorsazoServer", null, message, null);
                        }
                        result = module;
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                    reply.writeNoException();
                    reply.writeStrongBinder(result);
                }
                return handled;
            default:
                // Same token check as mode 0, against the recovery interface name.
                if (code >= 1 && code <= 0xFFFFFF) {
                    data.enforceInterface("com.dorsazo.recovery.IRecoveryCollect");
                }
                if (code == 1598968902) {
                    reply.writeString("com.dorsazo.recovery.IRecoveryCollect");
                } else if (code != 1) {
                    handled = super.onTransact(code, data, reply, flags);
                } else {
                    // Two strings from the caller are read and discarded; the listing below does
                    // not depend on them.
                    data.readString();
                    data.readString();
                    ArrayList<File> files = new ArrayList<>();
                    File filesDir = AppGlobals.getAppContext().getFilesDir();
                    // listFiles returns null when the directory is missing or unreadable, hence
                    // the null checks before adding.
                    File[] primaryFiles = filesDir.listFiles(RecoveryCollectService.collectorPrimary);
                    if (primaryFiles != null) {
                        Collections.addAll(files, primaryFiles);
                    }
                    // The databases directory is resolved under the same parent as filesDir.
                    File[] databaseFiles = new File(filesDir.getParentFile(), "databases")
                            .listFiles(RecoveryCollectService.collectorSecondary);
                    if (databaseFiles != null) {
                        Collections.addAll(files, databaseFiles);
                    }
                    ArrayList<FileInfo> infos = new ArrayList<>(CollectionUtils.collectionSizeOrDefault(files, 10));
                    int size = files.size();
                    int index = 0;
                    while (index < size) {
                        File file = files.get(index);
                        index++;
                        infos.add(new FileInfo(file));
                    }
                    // Reply layout is an exception header, the element count, then for each
                    // element a 1 flag followed by its parcel data, or 0 for null; two files give
                    // no-exception, 2, 1, data, 1, data.
                    reply.writeNoException();
                    int count = infos.size();
                    reply.writeInt(count);
                    for (int i = 0; i < count; i++) {
                        Parcelable parcelable = (Parcelable) infos.get(i);
                        if (parcelable != null) {
                            reply.writeInt(1);
                            // Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, the flag used
                            // when writing a return value.
                            parcelable.writeToParcel(reply, 1);
                        } else {
                            reply.writeInt(0);
                        }
                    }
                }
                return handled;
        }
    }
}
