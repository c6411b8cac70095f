package ashy.earl.valberen.standin;

import android.content.Context;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import ashy.earl.valberen.ModuleInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;

/**
 * Stand-in for the ValbeRen shell service app (package ashy.earl.valberen, service
 * ashy.earl.valberen.ValbeRenService), used under Robolectric in place of the real app: it is not
 * the real service, runs inside the test's own process with its rights, and does on this machine
 * what can be done. Descriptor "ashy.earl.valberen.IValbeRenService": code 1 getVersion, 2
 * getService(name) returns the module binder for a module name the clients ask for (null for any
 * other name, as the real service does for a module it lacks), 4 installModule keeps the module
 * file and reports its version from then on (it loads no code from it). Bind it under Robolectric with the test
 * helper standin.ValbeRenStandIn.install(app).
 */
public class ValbeRenStandInService extends Binder {

    public static final String DESCRIPTOR = "ashy.earl.valberen.IValbeRenService";
    /**
     * The highest version any client gates on (ServiceProxy.isVersionAtLeast(155)).
     */
    public static final int DEFAULT_VERSION = 155;
    public static final String MODULE = "ashy.earl.valberen.module.";

    public final Context context;
    public final int version;
    private final HashMap<String, StandInModule> modules = new HashMap<>();
    /** The version and the kept file of the last module installed (installModule), 0/null for none. */
    public volatile int moduleVersion;
    public volatile File installedModule;

    public ValbeRenStandInService(Context context) {
        this(context, DEFAULT_VERSION);
    }

    /**
     * A lower version lets a test see the clients' version gates.
     */
    public ValbeRenStandInService(Context context, int version) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.version = version;
    }

    @Override
    public String getInterfaceDescriptor() {
        return DESCRIPTOR;
    }

    /**
     * The module binder for name, made on first use; null for a name no client uses.
     */
    public synchronized StandInModule getModule(String name) {
        if (name == null) {
            return null;
        }
        StandInModule module = modules.get(name);
        if (module == null) {
            module = createModule(name);
            if (module != null) {
                modules.put(name, module);
            }
        }
        return module;
    }

    protected StandInModule createModule(String name) {
        Context c = context;
        switch (name) {
            case "runtime":
                return new RuntimeStandIn(c);
            case "settings":
                return new SettingsStandIn(c);
            case "system-properties":
                return new SystemPropertiesStandIn(c);
            case "package":
                return new PackageManagerStandIn(c);
            case "service":
                return new ServiceManagerStandIn(c);
            case "file":
                return new FileStandIn(c);
            case "power":
                return new PowerStandIn(c);
            case "activity":
            case "alarm":
            case "window":
            case "surface-control":
            case "phone-subscription":
            case "phone-telephony":
                return new DeviceStandIn(c, name);
            case "control":
                // 4 sendCommand reads a string.
                return new StandInModule(c, name, MODULE + "IControlModule").nullStringCodes(4);
            case "adb":
                return new StandInModule(c, name, MODULE + "IAdbModule");
            case "device-idle":
                // 1 add, 2 remove whitelist app: false; 3 the whitelist: empty.
                return new StandInModule(c, name, MODULE + "IDeviceIdleModule");
            case "ethernet":
                return new EthernetStandIn(c);
            case "monitor":
                return new StandInModule(c, name, MODULE + "IMonitorModule");
            case "network-management":
                return new NetworkManagementStandIn(c);
            case "network-stats":
                return new NetworkStatsStandIn(c);
            case "recovery":
                return new RecoveryStandIn(c);
            case "update-engine":
                // 1/2 callbacks, 3 applyPayload: false; 7/8 stop/resume: 0.
                return new StandInModule(c, name, MODULE + "IUpdateEngineModule");
            case "wifi":
                return new WifiStandIn(c);
            default:
                return null;
        }
    }

    /**
     * Takes a module newer than the running version: 1 (ok; from then on its version is reported
     * and its file kept in the stand-in's own folder), 5 (not newer) or 6 (no file). Under
     * Robolectric the call runs on the caller's thread and a descriptor read from a parcel opens
     * only once its sender has closed its own copy (ModuleUpdater does after this call, then its
     * thread ends), so the file is copied once the calling thread has ended.
     */
    private int installModule(ModuleInfo info) {
        if (info == null || info.file == null) {
            return 6;
        }
        if (info.version <= Math.max(version, moduleVersion)) {
            return 5;
        }
        moduleVersion = info.version;
        File kept = new File(context.getDir("valberen-modules", Context.MODE_PRIVATE), new File(String.valueOf(info.name)).getName());
        Thread caller = Thread.currentThread();
        Thread copy = new Thread(() -> {
            try {
                caller.join(10_000);
            } catch (InterruptedException e) {
                return;
            }
            try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(info.file)) {
                Files.copy(in, kept.toPath(), StandardCopyOption.REPLACE_EXISTING);
                installedModule = kept;
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }, "valberen-module");
        copy.setDaemon(true);
        copy.start();
        return 1;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        switch (code) {
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case 1:
                data.enforceInterface(DESCRIPTOR);
                reply.writeNoException();
                reply.writeInt(Math.max(version, moduleVersion));
                return true;
            case 2: {
                data.enforceInterface(DESCRIPTOR);
                IBinder module = getModule(data.readString());
                reply.writeNoException();
                reply.writeStrongBinder(module);
                return true;
            }
            case 4:
                data.enforceInterface(DESCRIPTOR);
                ModuleInfo info = data.readInt() != 0 ? new ModuleInfo(data) : null;
                reply.writeNoException();
                reply.writeInt(installModule(info));
                return true;
            default:
                if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                    data.enforceInterface(DESCRIPTOR);
                    reply.writeNoException();
                    reply.writeInt(0);
                    return true;
                }
                return super.onTransact(code, data, reply, flags);
        }
    }
}
