/*
 * A process-wide singleton that binds to the remote ValbeRenService through ServiceConnector and
 * hands the service to registered ShellModules. install starts the connection once. On each
 * connect, asInterface records the service version and rebinds registered modules. onServiceLost
 * resets the version and unbinds them, and onBinderDied notifies every module. Reaching state 3
 * runs dispatchReady, which calls the ready callback, wakes threads waiting on this object and
 * drains pendingTasks. registerModule requires install to have run first.
 */
package shell;

import android.content.Context;
import android.os.IBinder;

import ashy.earl.valberen.ValbeRenService;
import service.ServiceConnector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class ShellClient extends ServiceConnector {

    /**
     * Drained front to back by dispatchReady, and only while the shell version is positive.
     */
    private LinkedList<Runnable> pendingTasks;
    private Runnable readyCallback;

    private Context appContext;

    /**
     * Stays at -1 until a connection sets it from the service's getVersion, and goes back to -1 on
     * loss. checkVersion in ShellModule compares against it.
     */
    private int shellVersion;

    /**
     * Keyed by moduleName; registerModule rejects a second module with the same name.
     */
    private final HashMap<String, ShellModule> modules;

    private boolean initialized;
    private int serviceVersion;

    private ShellClient() {
        super("ashy.earl.valberen", "ashy.earl.valberen.ValbeRenService", "ShellClient");

        this.serviceVersion = -1;
        this.initialized = false;
        this.pendingTasks = new LinkedList<Runnable>();
        this.readyCallback = null;
        this.shellVersion = -1;
        this.modules = new HashMap<String, ShellModule>();
    }

    private static volatile ShellClient instance;

    /**
     * Double-checked locking: the lock is taken only while no instance exists. The volatile field
     * makes the instance visible to other threads only after construction finishes.
     */
    public static ShellClient getInstance() {
        final ShellClient local = instance;
        if (local != null) {
            return local;
        }
        // only lock when creating.
        synchronized (ShellClient.class) {
            if (instance == null) {
                instance = new ShellClient();
            }
        }
        return instance;
    }

    /**
     * The ready callback runs before the version check, so it runs even when the version is 0 or
     * below. notifyAll and task draining happen only for a positive version, and tasks run outside
     * the lock.
     */
    private void dispatchReady() {
        if (this.readyCallback != null) {
            this.readyCallback.run();
        }
        // inform to pendingTasks;
        synchronized (this) {
            if (getShellVersion() <= 0) {
                return;
            }
            this.notifyAll();
        }
        Runnable task;
        while ((task = pendingTasks.pollFirst()) != null) {
            task.run();
        }
    }

    // MAGIC SHELL VERSION {

    public int getShellVersion() {
        // Read under this object's lock, the same monitor that dispatchReady notifies on.
        synchronized (this) {
            return this.shellVersion;
        }
    }

    // MAGIC SHELL VERSION }

    // CONTROL STARTING PROCEDURE {

    public void install(final Context context) {
        // A second install does nothing. The application context is kept so that module attach
        // calls never receive a shorter-lived context.
        if (isStarted()) {
            return;
        }
        this.appContext = context.getApplicationContext();
        start(context);
    }

    // CONTROL STARTING PROCEDURE }

    @Override
    protected ValbeRenService asInterface(final IBinder service) {
        // Runs on every connect. Only modules already flagged as registered are rebound; a module
        // still inside registerModule is bound there instead.
        final ValbeRenService serviceInterface = ValbeRenService.Stub.asInterface(service);
        // check version upgrade
        this.shellVersion = serviceInterface.getVersion();

        // notify all rebind!
        for (final ShellModule module : modules.values()) {
            if (module.registered) {
                module.bindShell(serviceInterface);
            }
        }
        return serviceInterface;
    }

    void registerModule(final ShellModule module) {
        // Order inside the lock: the duplicate check, then the map insert, then attach, then
        // bindShell if a service is already connected, then the flag. A duplicate name throws
        // IllegalStateException before anything changes.
        if (!isStarted()) {
            throw new IllegalAccessError("getModule before installValbeRen!");
        }
        synchronized (this) {
            final ShellModule presented = modules.get(module.moduleName);
            if (presented != null) {
                throw new IllegalStateException("module[" + module.moduleName + "] already register");
            }
            modules.put(module.moduleName, module);
            // notify attach
            module.attach(appContext);
            final ValbeRenService serviceInterface = (ValbeRenService) getService();
            if (serviceInterface != null) {
                module.bindShell(serviceInterface);
            }
            if (!module.registered) {
                // this field means registered to this ShellClient instance,
                // NOT registered to system.
                module.registered = true;
            }
        }
    }

    @Override
    protected void onBinderDied() {
        final ArrayList<ShellModule> snapshot;
        synchronized (this) {
            // Copies the modules under the lock so that onDied callbacks run without holding it
            // and are unaffected by concurrent registration.
            snapshot = new ArrayList<ShellModule>(modules.values());
        }
        for (final ShellModule module : snapshot) {
            module.onDied();
        }
    }

    @Override
    protected void onServiceLost() {
        // Reset version and unbind registered modules.
        this.shellVersion = -1;
        // Binding null clears each module's service and still calls its onConnected, with null.
        for (final ShellModule module : modules.values()) {
            if (module.registered) {
                module.bindShell(null);
            }
        }
    }

    @Override
    protected void onStateChanged(final int newState) {
        // state 3: service connected
        if (newState == 3) {
            dispatchReady();
        }
    }
}
