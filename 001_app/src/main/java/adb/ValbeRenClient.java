/*
 * Singleton connector to the shell service. It tracks the service version, hands the connection to
 * every registered module, and lets callers wait for or defer work until the service is ready.
 * install registers it once. When a binder arrives, asInterface2 reads the version with
 * transaction 1 and passes the proxy to connected modules; onDisconnected resets the version to -1
 * and gives those modules a null connection. State 3 with a positive version counts as ready.
 * onStateChanged then wakes threads waiting on this object's monitor and drains tasks queued from
 * the scheduler loop.
 */
package adb;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;

import ashy.earl.valberen.ModuleInfo;

import app.core.BackgroundTask;

import app.job.DispatchTask;
import app.job.MessageLoop;

import app.pkg2.AppUtils;
import app.pkg2.ServiceConnector;

import app.binding.ParcelDecoder;

import valberen.ipc.IValbeRenService;
import valberen.ipc.ValbeRenProxy;
import wifi.CurrentWifiInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public final class ValbeRenClient extends ServiceConnector {

    public static volatile ValbeRenClient instance;

    public Context context;
    /**
     * Keyed by each module's serviceName; registerModule refuses a second module under a name
     * already present.
     */
    public final HashMap modules;

    /**
     * Set by ModuleUpdater: -1 until it decides, 0 when no bundled module exists, otherwise the
     * bundled version it installs.
     */
    public int moduleVersion;
    /**
     * ModuleUpdater clears this when it finishes; it writes both fields under this object's lock.
     */
    public boolean updating;

    /**
     * Runnables queued by runWhenConnected when it is called on the scheduler loop before the
     * service is ready; onStateChanged runs them first in, first out.
     */
    public final LinkedList pendingTasks;
    public BackgroundTask installCallback;
    /**
     * -1 before the first version query and after a disconnect; asInterface2 writes the service's
     * reply here.
     */
    public int serviceVersion;

    public ValbeRenClient() {
        super("ashy.earl.valberen", "ashy.earl.valberen.ValbeRenService", "ShellClient");
        moduleVersion = -1;
        updating = false;
        pendingTasks = new LinkedList();
        installCallback = null;
        serviceVersion = -1;
        modules = new HashMap();
    }

    public static ValbeRenClient getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (ValbeRenClient.class) {
            if (instance == null) {
                instance = new ValbeRenClient();
            }
            return instance;
        }
    }

    /**
     * The shell connections that are ready for calls: 1 while the service is connected with a known
     * version, else 0 (the client holds one binding).
     */
    public int getActiveCount() {
        synchronized (this) {
            return getState() == 3 && serviceVersion > 0 ? 1 : 0;
        }
    }

    /**
     * The wifi MAC as the shell's wifi module reports it (apps can't read it themselves from API
     * 30); null when there is no answer or it is not a MAC.
     */
    public byte[] getWifiMac() {
        CurrentWifiInfo info = WifiManagerHolder.getInstance().getConnectionInfo();
        String mac = info == null ? null : info.macAddress;
        // Only the 17-character "xx:xx:xx:xx:xx:xx" form gets past this check, and the hex pair at
        // offset i*3 becomes byte i.
        if (mac == null || mac.length() != 17) {
            return null;
        }
        byte[] bytes = new byte[6];
        try {
            for (int i = 0; i < 6; i++) {
                // The cast keeps the low 8 bits, so "ff" becomes -1 as a signed byte; a non-hex
                // pair makes the whole result null.
                bytes[i] = (byte) Integer.parseInt(mac.substring(i * 3, i * 3 + 2), 16);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return bytes;
    }

    /**
     * Registers the client once, as the recovery app's ShellClient.install does; modules can be
     * registered from then on, and the connection is made in the background.
     */
    public void install(Context context) {
        if (registered) {
            return;
        }
        // The application context is kept rather than the one passed in, so the singleton does not
        // hold a short-lived Activity.
        this.context = context.getApplicationContext();
        register(context);
    }

    /**
     * Must run off the main thread and after the client is registered. It returns 8 for a
     * debuggable shell app, 4 when no binder is available, 3 on a remote failure, and otherwise the
     * service's result. info is closed on every path, including the early returns.
     */
    public static int installModule(ValbeRenClient client, ModuleInfo info) {
        AppUtils.assertNotMainThread();
        if (!client.registered) {
            throw new IllegalAccessError("installModule before installValbeRen!");
        }
        IValbeRenService service;
        if (info == null) {
            throw new NullPointerException("info is null!");
        }
        try {
            ValbeRenClient shellClient = instance;
            Context context = (shellClient == null) ? null : shellClient.context;
            // The debuggable check uses the singleton's context, not the client passed in.
            if (AppUtils.isDebuggable(context)) {
                return 8;
            }
            service = (IValbeRenService) client.awaitBinder();
            if (service == null) {
                return 4;
            }
            ValbeRenProxy proxy = (ValbeRenProxy) service;
            return proxy.sendModuleInfo(info);
        } catch (RemoteException e) {
            e.printStackTrace();
            return 3;
        } finally {
            ParcelDecoder.closeQuietly(info);
        }
    }

    public static void runWhenConnected(Runnable runnable) {
        ValbeRenClient self = instance;
        // Ready means state 3 with a positive version. When ready, the task runs at once on any
        // thread except the scheduler loop, where it is posted instead.
        if (self.getState() == 3 && self.getServiceVersion() > 0) {
            MessageLoop current = MessageLoop.current();
            MessageLoop scheduler = self.scheduler;
            if (current != scheduler) {
                runnable.run();
                return;
            } else {
                scheduler.post(new DispatchTask(3, runnable));
                return;
            }
        }
        MessageLoop current = MessageLoop.current();
        MessageLoop scheduler = self.scheduler;
        // Not ready and on the scheduler loop: the task is queued for onStateChanged rather than
        // blocking this loop.
        if (current == scheduler) {
            self.pendingTasks.add(runnable);
        } else if (self.waitForReady(-1)) {
            runnable.run();
        } else while (true) {
            boolean ready = false;
            synchronized (self) {
                switch (self.getState()) {
                    case 1:
                    case 2:
                        try {
                            self.wait();
                            break;
                        } catch (InterruptedException ignore) {
                            break;
                        }
                    case 3:
                        ready = self.getServiceVersion() > 0;
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        return;
                }
            }
            if (ready) {
                runnable.run();
                return;
            }
        }
    }

    @Override
    public IInterface asInterface2(IBinder binder) throws RemoteException {
        IValbeRenService service = null;
        if (binder != null) {
            // A remote binder gives null here, which fails instanceof, so the proxy branch is
            // taken.
            IInterface interfaze = binder.queryLocalInterface("ashy.earl.valberen.IValbeRenService");
            if (interfaze instanceof IValbeRenService) {
                service = (IValbeRenService) interfaze;
            } else {
                ValbeRenProxy proxy = new ValbeRenProxy();
                proxy.remote = binder;
                service = proxy;
            }
        }
        ValbeRenProxy proxy = (ValbeRenProxy) service;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        int version;
        try {
            data.writeInterfaceToken("ashy.earl.valberen.IValbeRenService");
            // Transaction 1 returns the service version as an int and is sent for every new
            // binder.
            proxy.remote.transact(1, data, reply, 0);
            reply.readException();
            version = reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
        // Stored before any module receives the proxy, so getServiceVersion already returns the
        // new value while the modules set up.
        serviceVersion = version;
        Iterator iterator = modules.values().iterator();
        while (iterator.hasNext()) {
            ServiceProxy module = (ServiceProxy) iterator.next();
            // Only modules whose registerModule has finished, with connected set, receive the
            // proxy.
            if (module.connected) {
                module.setConnection(proxy);
            }
        }
        return proxy;
    }

    @Override
    public void onConnectionReset() {
        // Iterating over a copy lets a module's onRelease change the map without a
        // ConcurrentModificationException.
        Iterator iterator = new ArrayList(modules.values()).iterator();
        while (iterator.hasNext()) {
            ServiceProxy module = (ServiceProxy) iterator.next();
            module.onRelease();
        }
    }

    @Override
    public void onStateChanged(int state) {
        // installCallback runs on every state 3, before the version check and even when the
        // service is not yet ready.
        if (state == 3) {
            BackgroundTask callback = installCallback;
            if (callback != null) {
                callback.run();
            }
            synchronized (this) {
                // Without a positive version, waiters stay asleep and queued tasks stay queued
                // until a later state change.
                if (getServiceVersion() <= 0) {
                    return;
                }
                notifyAll();
            }
            while (true) {
                // Tasks are drained in queue order on the calling thread until the queue is empty.
                Runnable task = (Runnable) pendingTasks.pollFirst();
                if (task != null) {
                    task.run();
                } else {
                    return;
                }
            }
        }
    }

    @Override
    public void onDisconnected() {
        // -1 makes getActiveCount, runWhenConnected and waitForReady treat the service as not
        // ready.
        serviceVersion = -1;
        Iterator iterator = modules.values().iterator();
        while (iterator.hasNext()) {
            ServiceProxy module = (ServiceProxy) iterator.next();
            if (module.connected) {
                module.setConnection(null);
            }
        }
    }

    public int getServiceVersion() {
        synchronized (this) {
            return serviceVersion;
        }
    }

    public void registerModule(ServiceProxy module) {
        // Modules can only be registered after install; the exception text says installValbeRen.
        if (!registered) {
            throw new IllegalAccessError("getModule before installValbeRen!");
        }
        synchronized (this) {
            // put then restore: if a module already held the name, the original is put back before
            // throwing, so the map is left unchanged.
            ServiceProxy exist = (ServiceProxy) modules.put(module.serviceName, module);
            if (exist != null) {
                modules.put(module.serviceName, exist);
                throw new IllegalStateException("module[" + module.serviceName + "] already register");
            }
            module.attachContext(context);
            // A binder that is already available is handed over at once. connected is set only
            // afterwards, so asInterface2 and onDisconnected skip this module until registration
            // completes.
            IValbeRenService service = (IValbeRenService) awaitBinder();
            if (service != null) {
                module.setConnection(service);
            }
            module.connected = true;
        }
    }

    /**
     * Blocks off the main thread until ready (state 3 with a positive version) or failed (states 4
     * to 7). A negative timeout waits without limit, and 0 returns false at once while connecting.
     * A positive timeout bounds the total wait, e.g. 500 with 200 ms already gone waits at most
     * 300 more.
     */
    public boolean waitForReady(long timeout) {
        AppUtils.assertNotMainThread();
        long time = SystemClock.uptimeMillis();
        while (true) {
            synchronized (this) {
                switch (getState()) {
                    case 1:
                    case 2:
                        if (timeout < 0) {
                            try {
                                // Woken by notifyAll in onStateChanged; an interrupt is swallowed
                                // and the state is checked again.
                                wait();
                                break;
                            } catch (InterruptedException ignore) {
                                break;
                            }
                        } else if (timeout == 0) {
                            return false;
                        } else {
                            long remaining = timeout - (SystemClock.uptimeMillis() - time);
                            if (remaining <= 0) {
                                return false;
                            }
                            try {
                                wait(remaining);
                                break;
                            } catch (InterruptedException ignore) {
                                break;
                            }
                        }
                    case 3:
                        if (serviceVersion > 0) {
                            return true;
                        }
                        // State 3 without a version loops back to the state check without waiting.
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        return false;
                }
            }
        }
    }
}
