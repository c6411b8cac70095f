/*
 * Serves the screen module's Binder interface to other processes, answering each call from the
 * ScreenService2 it wraps. onTransact checks the interface token, reads the arguments from the
 * parcel and calls the matching method. It then writes a no-exception marker before any result.
 * Several reads take the ScreenManager's monitor, and the on/off list is copied under the
 * listener's monitor, so values are read consistently with other code synchronized on them.
 * Callbacks go into the service's RemoteCallbackList with a cookie of the caller's version and
 * uid, and screen-change requests are posted to the main loop instead of running on the Binder
 * thread.
 */
package app.screen3;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.dorsazo.data.ConfigInfo;
import com.dorsazo.data.OnOffs;
import com.dorsazo.data.ScreenInfo;

import app.data.ScreenFetchState;
import app.job.FunctionArgTask;
import app.job.MessageLoop;
import app.netcore2.ScreenCallbackAdapter;
import app.aidl.Closer;
import app.runtime.AppGlobals;
import app.screen.ScreenCallback;
import app.screen.ScreenCallbackProxy;
import app.screen.ScreenModule;
import app.screen.SystemApiProxy;
import monitor.UrgentManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class ScreenModuleStub extends Binder implements ScreenModule {
    public static final int interfaceVersion = 0;
    public final ScreenService2 module;

    public ScreenModuleStub(ScreenService2 screenService2) {
        super();
        this.module = screenService2;
        // Registering under this descriptor lets queryLocalInterface in the same process return
        // this object directly instead of a proxy.
        attachInterface(this, "com.dorsazo.module.screen.IScreenModule");
    }

    @Override // android.os.IInterface
    public final IBinder asBinder() {
        return this;
    }

    @Override // app.screen.ScreenModule
    public final ConfigInfo getConfigInfo() {
        return this.module.dataStore.getMergedConfig();
    }

    @Override // app.screen.ScreenModule
    public final String getName() {
        String screenJson;
        ScreenManager screenManager = this.module.dataStore;
        // Reads screenJson while holding the ScreenManager's monitor, so the value is read
        // consistently with other code synchronized on it.
        synchronized (screenManager) {
            screenJson = screenManager.screenJson;
        }
        return screenJson;
    }

    @Override // app.screen.ScreenModule
    public final List getOnOffs() {
        synchronized (this.module.listener) {
            // Copies the list inside the lock, so the caller gets a snapshot it can iterate and
            // serialize outside the lock.
            return new ArrayList(this.module.listener.getOnOffList());
        }
    }

    @Override // app.screen.ScreenModule
    public final ScreenInfo getScreenInfo() {
        return this.module.dataStore.getScreenInfo();
    }

    @Override // app.screen.ScreenModule
    public final ScreenFetchState getStatusInfo() {
        ScreenFetchState screenFetchState;
        ScreenManager screenManager = this.module.dataStore;
        synchronized (screenManager) {
            screenFetchState = screenManager.state;
        }
        return screenFetchState;
    }

    public final void setSystemApi(SystemApiProxy systemApiProxy) {
        ScreenService2 screenService2 = this.module;
        ScreenManager screenManager = screenService2.dataStore;
        synchronized (screenManager) {
            // A null proxy, which case 11 passes for a null binder, is stored as it is.
            screenManager.lanIpReporter = systemApiProxy;
        }
    }

    @Override // app.screen.ScreenModule
    public final ParcelFileDescriptor openFile(String path) {
        try {
            // Null names and names containing a ".." segment return null without touching the
            // disk.
            if (path != null && staysInsideBase(path)) {
                ScreenService2 screenService2 = this.module;
                ScreenManager screenManager = screenService2.dataStore;
                ParcelFileDescriptor parcelFileDescriptor = null;
                synchronized (screenManager) {
                    // The lookup and open happen under the ScreenManager lock. A cached file wins;
                    // the urgent store is asked only when no cached file exists.
                    File cacheFile = screenManager.getCacheFile(path);
                    if (cacheFile.exists()) {
                        // Opened with ParcelFileDescriptor's read-only mode flag.
                        parcelFileDescriptor = ParcelFileDescriptor.open(cacheFile, 268435456);
                    }
                }
                if (parcelFileDescriptor != null) {
                    return parcelFileDescriptor;
                }
                // Falls back to the urgent file store, and returns null if the service has none.
                UrgentManager urgentManager = screenService2.screenStore;
                if (urgentManager != null) {
                    return urgentManager.openUrgentFile(path);
                }
                return null;
            }
            return null;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override // app.screen.ScreenModule
    public final void registerCallback(ScreenCallback screenCallback, int i) {
        ScreenService2 screenService2 = this.module;
        // The uid comes from Binder.getCallingUid, so it identifies the remote caller only when
        // this runs inside an incoming transaction, as in case 1. The int argument becomes the
        // cookie's version.
        CallbackCookie callbackCookie = new CallbackCookie(i, Binder.getCallingUid());
        RemoteCallbackList remoteCallbackList = screenService2.callbacks;
        // A null callback, such as one from a null binder in case 1, is ignored and not
        // registered.
        if (screenCallback == null) {
            return;
        }
        remoteCallbackList.register(screenCallback, callbackCookie);
    }

    @Override // android.os.Binder
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes from 1 up to the end of the user transaction range must carry this interface
        // token. Parcel.enforceInterface throws SecurityException when the token does not match.
        if (code >= 1 && code <= 16777215) {
            data.enforceInterface("com.dorsazo.module.screen.IScreenModule");
        }
        // The standard interface-descriptor query is answered with the interface name alone,
        // without a no-exception marker.
        if (code == 1598968902) {
            reply.writeString("com.dorsazo.module.screen.IScreenModule");
            return true;
        }
        SystemApiProxy systemApiProxy = null;
        ScreenCallback screenCallback = null;
        switch (code) {
            case 1:
                // Wire order for this call is the callback binder first, then the int version.
                IBinder readStrongBinder = data.readStrongBinder();
                if (readStrongBinder != null) {
                    // A binder from the same process yields its local object; a remote one is
                    // wrapped in a ScreenCallbackProxy that holds the binder.
                    IInterface queryLocalInterface = readStrongBinder.queryLocalInterface("com.dorsazo.module.screen.IScreenCallback");
                    if (queryLocalInterface != null && (queryLocalInterface instanceof ScreenCallback)) {
                        screenCallback = (ScreenCallback) queryLocalInterface;
                    } else {
                        ScreenCallbackProxy screenCallbackProxy = new ScreenCallbackProxy();
                        screenCallback = screenCallbackProxy;
                        screenCallbackProxy.binder = readStrongBinder;
                    }
                }
                registerCallback(screenCallback, data.readInt());
                reply.writeNoException();
                return true;
            case 2:
                ScreenInfo screenInfo = getScreenInfo();
                reply.writeNoException();
                Closer.writeTo(reply, screenInfo);
                return true;
            case 3:
                String name = getName();
                reply.writeNoException();
                reply.writeString(name);
                return true;
            case 4:
                ScreenFetchState statusInfo = getStatusInfo();
                reply.writeNoException();
                Closer.writeTo(reply, statusInfo);
                return true;
            case 5:
                ConfigInfo configInfo2 = getConfigInfo();
                reply.writeNoException();
                Closer.writeTo(reply, configInfo2);
                return true;
            case 6:
                // The name is checked inside openFile, and the descriptor it returns, which may be
                // null, is written after the marker.
                ParcelFileDescriptor openFile = openFile(data.readString());
                reply.writeNoException();
                Closer.writeTo(reply, openFile);
                return true;
            case 7:
                String readString = data.readString();
                ScreenService2 screenService2 = this.module;
                ScreenManager screenManager = screenService2.dataStore;
                // A missing string becomes empty, so the posted task always gets a non-null
                // argument.
                if (readString == null) {
                    readString = "";
                }
                // triggerScreenChangedInner runs later on the main loop, so the caller receives 1
                // before the screen change is handled.
                synchronized (screenManager) {
                    MessageLoop mainScope = AppGlobals.getMainScope();
                    ScreenCallbackAdapter adapter = new ScreenCallbackAdapter(1, screenManager, ScreenManager.class, "triggerScreenChangedInner",
                            "triggerScreenChangedInner(Ljava/lang/String;)V", 0, 19);
                    mainScope.post(new FunctionArgTask(adapter, readString));
                }
                reply.writeNoException();
                reply.writeInt(1);
                return true;
            case 8:
                List onOffs = getOnOffs();
                reply.writeNoException();
                // A null list would be written as length -1; otherwise the length is followed by
                // each item in order.
                if (onOffs == null) {
                    reply.writeInt(-1);
                } else {
                    int size = onOffs.size();
                    reply.writeInt(size);
                    for (int i3 = 0; i3 < size; i3++) {
                        Closer.writeTo(reply, (Parcelable) onOffs.get(i3));
                    }
                }
                return true;
            case 9:
                // The OnOffs value is read through its CREATOR and handed to the listener; the
                // caller always receives 0.
                OnOffs onOffs2 = (OnOffs) Closer.readFrom(data, OnOffs.CREATOR);
                this.module.listener.setOnOffs(onOffs2);
                reply.writeNoException();
                reply.writeInt(0);
                return true;
            case 10:
                String readString2 = data.readString();
                // The answer is returned to the caller as 1 for true and 0 for false.
                boolean isEnabled = this.module.listener.isEnabled(readString2);
                reply.writeNoException();
                reply.writeInt(isEnabled ? 1 : 0);
                return true;
            case 11:
                IBinder readStrongBinder2 = data.readStrongBinder();
                // Uses the same local-or-proxy resolution as case 1. A null binder leaves the
                // stored API as null.
                if (readStrongBinder2 != null) {
                    IInterface queryLocalInterface2 = readStrongBinder2.queryLocalInterface("com.dorsazo.module.screen.ISystemApi");
                    if (queryLocalInterface2 != null && (queryLocalInterface2 instanceof SystemApiProxy)) {
                        systemApiProxy = (SystemApiProxy) queryLocalInterface2;
                    } else {
                        SystemApiProxy systemApiProxy3 = new SystemApiProxy();
                        systemApiProxy3.binder = readStrongBinder2;
                        systemApiProxy = systemApiProxy3;
                    }
                }
                setSystemApi(systemApiProxy);
                reply.writeNoException();
                return true;
            default:
                // Unknown codes fall through to Binder's own handling.
                return super.onTransact(code, data, reply, flags);
        }
    }

    // A requested name may not step out of the folder it is resolved against.
    private static boolean staysInsideBase(String name) {
        // Splits on both '/' and '\' and rejects any segment equal to "..". For example, "a/../b"
        // gives a, .., b and is refused, while "a/b..c" passes.
        for (String segment : name.split("[/\\\\]")) {
            if (segment.equals("..")) {
                return false;
            }
        }
        return true;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the original Throwable is thrown unchanged. The declared
        // RuntimeException return type lets callers write "throw sneakyThrow(th)" to satisfy flow
        // analysis.
        throw (T) thrown;
    }
}
