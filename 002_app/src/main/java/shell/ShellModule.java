/*
 * The base for feature modules that the remote shell service exposes by name. By default, the
 * constructor registers with the ShellClient singleton. ShellClient then calls attach, and calls
 * bindShell on every connect and loss. bindShell fetches this module's binder, converts it with
 * the subclass's asInterface and then calls onConnected. checkVersion gates features on the shell
 * version and logs through logError only when debugEnabled is true.
 */
package shell;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import ashy.earl.valberen.ValbeRenService;
import service.Logger;

public abstract class ShellModule {

    /**
     * When false, logError drops every message.
     */
    static boolean debugEnabled = false;

    protected IInterface service;
    private ValbeRenService shell;
    public final String moduleName;
    /**
     * Set by ShellClient after the first registration. It controls whether connect and loss events
     * rebind this module.
     */
    boolean registered = false;

    protected ShellModule(final String moduleName) {
        this(moduleName, true);
    }

    /**
     * Registration runs inside this constructor, before subclass constructors finish, so subclass
     * fields are still unset when attach or bindShell first run. If ShellClient has not been
     * installed, registration throws.
     */
    protected ShellModule(final String moduleName, final boolean autoRegister) {
        this.moduleName = moduleName;
        if (autoRegister) {
            ShellClient.getInstance().registerModule(this);
        }
    }

    // BASE INTERFACE {

    protected abstract IInterface asInterface(IBinder binder);

    protected void onConnected(final ValbeRenService service) {
        // DUMMY
    }

    protected void onDied() {
        // DUMMY
    }

    void attach(final Context context) {
        // DUMMY
    }

    // BASE INTERFACE }

    protected boolean checkVersion(final String callerName, final int requiredVersion) {
        final int shellVersion = ShellClient.getInstance().getShellVersion();
        // Example: requiredVersion 3 against version -1, which holds before a connection, returns
        // false and logs.
        if (shellVersion < requiredVersion) {
            logError(callerName, "service module version too low, require version:" + requiredVersion, null);
            return false;
        }
        return true;
    }

    protected void logError(final String callerName, final String message, final Throwable ex) {
        if (debugEnabled) {
            Logger.log("ShellClient", ex, "%s - %s error - %s", this.moduleName, callerName, message);
        }
    }

    /**
     * The do/while(false) lets the null case break straight to onConnected. When the service has
     * no binder for this module, the method returns early: the service field keeps its previous
     * value and onConnected is not called. A RemoteException also leaves the field unchanged but
     * still reaches onConnected.
     */
    final void bindShell(final ValbeRenService service) {
        this.shell = service;
        do {
            if (service == null) {
                this.service = null;
                break;
            }
            try {
                final IBinder serviceObject = service.getService(this.moduleName);

                if (serviceObject == null) {
                    // no binder for this module: stay unconnected
                    return;
                }

                this.service = this.asInterface(serviceObject);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
        } while (false);

        this.onConnected(service);
    }
}
