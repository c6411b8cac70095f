/*
 * Keeps one connection to a service identified by a fixed package and class, passing a fixed
 * signing certificate to ServiceBroker, and hands out API client objects over that connection.
 * init stores the application context once and calls connectService. When the connection comes up,
 * onServiceConnectedLocked wraps the binder as either the in-process interface or a
 * RemoteBinderHolder. getApi caches one holder per name, for "system" and "debug" only.
 * getApiBinder asks the service for a named binder through transaction 1 of the IApi interface.
 * When the service dies, each cached holder's remote is cleared, and teardown empties the cache.
 */
package com.dorsazo.open_module;

import android.content.Context;
import android.content.pm.Signature;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import ashy.earl.common.util.ServiceBroker;
import ashy.earl.common.util.ServiceHelper;

import com.dorsazo.api.ApiBroker;
import com.dorsazo.api.OpenApi;

import util.ArgumentMatcher;
import util.FieldTarget;
import app.util4.RemoteBinderHolder;

import bridge.ApiBrokerCompanion;
import app.bridge3.DebugService;
import app.bridge3.ServiceHolder;
import app.bridge3.SystemApiClient;

import kotlin.jvm.internal.Intrinsics;
import app.util.parcel.ParcelUtils;

import java.util.HashMap;
import java.util.Iterator;

public final class DorsazoApiBroker extends ServiceBroker implements ApiBroker {

    public static final ApiBrokerCompanion Companion;
    private static final String SERVER_CLASS = "com.dorsazo.server.OpenService";
    private static final String SERVER_PKG = "com.dorsazo.server";
    private static final Signature SERVER_SIGNATURE;
    private Context mAppContext;
    /**
     * API clients keyed by name, always read and written while holding this object's monitor.
     */
    private final HashMap<String, ServiceHolder> mApis = new HashMap<>();

    public DorsazoApiBroker() {
        super(SERVER_SIGNATURE);
    }

    /**
     * Stays null until init has run.
     */
    public final Context appContext() {
        return this.mAppContext;
    }

    @Override
    public <T extends OpenApi> T getApi(String api) {
        Intrinsics.checkNotNullParameter(api, "api");
        ServiceHolder holder;
        // The lookup holds the lock, but creation below does not, so two threads can each build a
        // holder; the second synchronized block keeps whichever was stored first and returns that
        // one to both.
        synchronized(this) {
            holder = mApis.get(api);
        }
        if (holder != null) {
            return (T)holder;
        }

        if (api.equals("system")) {
            holder = new SystemApiClient(api, this);
        } else if (api.equals("debug")) {
            holder = new DebugService(this);
        } else {
            // Any other name returns null and adds nothing to the cache.
            return null;
        }
        synchronized (this) {
            ServiceHolder cache = this.mApis.get(api);
            if (cache == null) {
                this.mApis.put(api, holder);
                return (T) holder;
            }
            return (T) cache;
        }
    }

    public final IBinder getApiBinder(String name, final long timeout) {
        Intrinsics.checkNotNullParameter(name, "name");
        // Returns the object built by onServiceConnectedLocked; when it is null, no transaction is
        // attempted.
        FieldTarget fieldtarget = (FieldTarget) service(timeout);
        if (fieldtarget == null) {
            return null;
        }
        IBinder binder = null;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The interface token and name must match what the service's IApi stub expects for
            // transaction code 1.
            data.writeInterfaceToken("com.dorsazo.open_bridge.IApi");
            data.writeString(name);
            // An in-process interface supplies its binder through asBinder, while a remote one
            // keeps the raw binder in the holder.
            IBinder res = fieldtarget instanceof RemoteBinderHolder
                    ? ((RemoteBinderHolder) fieldtarget).binder
                    : ((IInterface) fieldtarget).asBinder();
            res.transact(1, data, reply, 0);
            // Rethrows any exception sent back by the service before the binder is read.
            reply.readException();
            binder = reply.readStrongBinder();
            return binder;
        } catch (RemoteException e) {
            // RemoteException is checked, so sneakyThrow rethrows it unchanged from a method that
            // does not declare it.
            throw sneakyThrow(e);
        } finally {
            // Both parcels are recycled on every path, including the normal return.
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public synchronized boolean init(final Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Later calls return true without reconnecting, and the context from the first call is
        // kept.
        if (mAppContext != null) {
            return true;
        }
        mAppContext = context.getApplicationContext();
        // Replaces the static logger in ParcelUtils, which affects every user of that class.
        ParcelUtils.logger = new ServiceHelper();
        connectService(context, 3000L, true);
        return true;
    }

    @Override
    public void onServiceDiedLocked() {
        // Holders stay in the cache, so getApi keeps returning the same objects after the service
        // dies; only their remote is cleared, under each holder's own lock.
        final Iterator<ServiceHolder> iterator = mApis.values().iterator();
        while (iterator.hasNext()) {
            final ServiceHolder next = iterator.next();
            Intrinsics.checkNotNullExpressionValue(next, "next(...)");
            synchronized (next) {
                next.remote = null;
            }
        }
    }

    @Override
    public synchronized boolean teardown() {
        // mAppContext is left set, so a later init returns true at once and does not call
        // connectService again.
        mApis.clear();
        return true;
    }

    @Override
    public FieldTarget onServiceConnectedLocked(IBinder binder) {
        Intrinsics.checkNotNullParameter(binder, "binder");
        // reading the field makes sure the stub class is initialized
        int transactionCode = ArgumentMatcher.TRANSACTION_CODE;
        IInterface iinterface = binder.queryLocalInterface("com.dorsazo.open_bridge.IApi");
        FieldTarget fieldtarget;
        // An in-process service returns its own object; for any other binder, the raw binder is
        // wrapped.
        if (iinterface != null && iinterface instanceof FieldTarget) {
            fieldtarget = (FieldTarget) iinterface;
        } else {
            RemoteBinderHolder remotebinderholder = new RemoteBinderHolder();
            fieldtarget = remotebinderholder;
            remotebinderholder.binder = binder;
        }
        return fieldtarget;
    }

    @Override
    public void onStateChanged(int i) {
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception be thrown undeclared; declaring a
        // RuntimeException return lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }

    static {
        // The certificate built from this hex string is passed to ServiceBroker by every
        // instance's constructor.
        ApiBrokerCompanion companion = new ApiBrokerCompanion();
        Companion = companion;
        SERVER_SIGNATURE = new Signature(
            "308202c5308201ada003020102020443db4709300d06092a864886f70d01010b050030133111300f06035504031308417368794561726c301e170d3133303730313131343832315a170d3433303632343131343832315a30133111300f06035504031308417368794561726c30820122300d06092a864886f70d01010105000382010f003082010a0282010100a77c543657afb5ca9cf9e9196c0713e64ce1eb543741006aaf903015afd6cb2c57b6bef911fd6f1650868857c0d3bbd392dd996f59d7df0ac36f70b66a3694b4a41200a9806b28effd13dae536b0de2de35187b87637035adb5d4c5c6c2b01992db0ef51b6e505729c4ce956a6085c7fcfc943beec03909c87bbcd14b166e31c3164592f888d3540de3f294beb6b9b9e5f7ed6f2837cba1d3276dab94eb993e15baef8fd3891f260b22a7165be8538e5e6433ee2c46310901b4dfeeffed70f4d338b27b9d3dc2d1dd3664960ac716d0ec7655062a361f1d1118ea7b4ac8ec09fcab17ae7a7b0a57904ebeeeda7ca393176e7dc60d8027bbdcf3833644ef41fc70203010001a321301f301d0603551d0e04160414abccf01721577f9d6b4ebf278281dbb268f96a7d300d06092a864886f70d01010b0500038201010029e02678748d5c4d9acccbe6adf5e6db0d7e491d78aa50945319f6621d9b05f53883c677c195fb851ec6962e1bdc818882ca2b29171e2567499184c7e9eee8531013f17aa9def74107f983816802907f7f043f925802966f92dda5bd75d766ca62069ebf8de62d8999cca7f6801670b00457aec344bc617092012e74b62e714e6c8ecb78a62626687e4829c451a40ab6ae8008d375b08567b56488b927ee661c2b629a402efafd41513614d4b2f75a9a66e3fdcc7bc097b686d2247cf32ba9e9efa9e70be81acbd93289616660cab6e36e1eac528bd0f89c6524cf23bc9a60243e3b5e7cd6531523684eafe7f981f6b42378959d1e15d53de44dad0428d84ab0"
        );
    }
}
