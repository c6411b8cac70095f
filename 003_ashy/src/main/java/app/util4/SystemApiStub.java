package app.util4;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.util.List;

/**
 * The serving side of the open system API ("com.dorsazo.open_bridge.ISystemApi"); the server's
 * "system" module binder extends it, and SystemApiProxy / SystemApiClient write the same codes:
 * <pre>
 *  1 gotoSleep(long)                 2 wakeUp(long)
 *  3 screenshot(fd, name, w, h, timeout)
 *  4 shutdown(boolean)               5 reboot(boolean)
 *  6 getProp(key, def)               7 getMac()
 *  8 installApp(fd, flags, IResultCallback)
 *  9 uninstallApp(pkg, flags, IResultCallback)
 * 10 enableAccessibility(flattened component, enable)
 * 11 getPowerWhitelist()            12 addPowerWhitelist(pkg)    13 removePowerWhitelist(pkg)
 * 14 enableSystemFunction(name, enable)
 * 15 grantRuntimePermission(pkg, permission)
 * 16 getSystemControl(key)          17 setSystemControl(key, value)
 * 18 isSystemFunctionEnable(name)
 * 19 dumpMemInfo()                  20 dumpCpuInfo()
 * </pre>
 * Booleans travel as an int (1/0); a descriptor as an int marker (1, then the descriptor, or 0).
 */
public abstract class SystemApiStub extends Binder implements IInterface {
    public static final String DESCRIPTOR = "com.dorsazo.open_bridge.ISystemApi";

    public static final int TRANSACTION_gotoSleep = 1;
    public static final int TRANSACTION_wakeUp = 2;
    public static final int TRANSACTION_screenshot = 3;
    public static final int TRANSACTION_shutdown = 4;
    public static final int TRANSACTION_reboot = 5;
    public static final int TRANSACTION_getProp = 6;
    public static final int TRANSACTION_getMac = 7;
    public static final int TRANSACTION_installApp = 8;
    public static final int TRANSACTION_uninstallApp = 9;
    public static final int TRANSACTION_enableAccessibility = 10;
    public static final int TRANSACTION_getPowerWhitelist = 11;
    public static final int TRANSACTION_addPowerWhitelist = 12;
    public static final int TRANSACTION_removePowerWhitelist = 13;
    public static final int TRANSACTION_enableSystemFunction = 14;
    public static final int TRANSACTION_grantRuntimePermission = 15;
    public static final int TRANSACTION_getSystemControl = 16;
    public static final int TRANSACTION_setSystemControl = 17;
    public static final int TRANSACTION_isSystemFunctionEnable = 18;
    public static final int TRANSACTION_dumpMemInfo = 19;
    public static final int TRANSACTION_dumpCpuInfo = 20;

    public SystemApiStub() {
        attachInterface(this, DESCRIPTOR);
    }

    public abstract boolean gotoSleep(long time) throws RemoteException;

    public abstract boolean wakeUp(long time) throws RemoteException;

    /** Writes the capture into fd (opened read-write by the app); name is the file's name. */
    public abstract boolean screenshot(ParcelFileDescriptor fd, String name, int width, int height, long timeout) throws RemoteException;

    public abstract boolean shutdown(boolean force) throws RemoteException;

    public abstract boolean reboot(boolean force) throws RemoteException;

    public abstract String getProp(String key, String def) throws RemoteException;

    public abstract String getMac() throws RemoteException;

    /** callback is the app's IResultCallback binder (code 1: bundle with "code", message). */
    public abstract void installApp(ParcelFileDescriptor apk, int flags, IBinder callback) throws RemoteException;

    public abstract void uninstallApp(String pkg, int flags, IBinder callback) throws RemoteException;

    public abstract boolean enableAccessibility(String component, boolean enable) throws RemoteException;

    public abstract List<String> getPowerWhitelist() throws RemoteException;

    public abstract boolean addPowerWhitelist(String pkg) throws RemoteException;

    public abstract boolean removePowerWhitelist(String pkg) throws RemoteException;

    public abstract boolean enableSystemFunction(String name, boolean enable) throws RemoteException;

    public abstract boolean grantRuntimePermission(String pkg, String permission) throws RemoteException;

    public abstract int getSystemControl(String key) throws RemoteException;

    public abstract boolean setSystemControl(String key, int value) throws RemoteException;

    public abstract boolean isSystemFunctionEnable(String name) throws RemoteException;

    public abstract String dumpMemInfo() throws RemoteException;

    public abstract String dumpCpuInfo() throws RemoteException;

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
            data.enforceInterface(DESCRIPTOR);
        }
        if (code == INTERFACE_TRANSACTION) {
            reply.writeString(DESCRIPTOR);
            return true;
        }
        switch (code) {
            case TRANSACTION_gotoSleep: {
                boolean ret = gotoSleep(data.readLong());
                reply.writeNoException();
                reply.writeInt(ret ? 1 : 0);
                return true;
            }
            case TRANSACTION_wakeUp: {
                boolean ret = wakeUp(data.readLong());
                reply.writeNoException();
                reply.writeInt(ret ? 1 : 0);
                return true;
            }
            case TRANSACTION_screenshot: {
                ParcelFileDescriptor fd = data.readInt() != 0 ? ParcelFileDescriptor.CREATOR.createFromParcel(data) : null;
                String name = data.readString();
                int width = data.readInt();
                int height = data.readInt();
                long timeout = data.readLong();
                boolean ret = screenshot(fd, name, width, height, timeout);
                reply.writeNoException();
                reply.writeInt(ret ? 1 : 0);
                return true;
            }
            case TRANSACTION_shutdown: {
                boolean ret = shutdown(data.readInt() != 0);
                reply.writeNoException();
                reply.writeInt(ret ? 1 : 0);
                return true;
            }
            case TRANSACTION_reboot: {
                boolean ret = reboot(data.readInt() != 0);
                reply.writeNoException();
                reply.writeInt(ret ? 1 : 0);
                return true;
            }
            case TRANSACTION_getProp: {
                String key = data.readString();
                String def = data.readString();
                String ret = getProp(key, def);
                reply.writeNoException();
                reply.writeString(ret);
                return true;
            }
            case TRANSACTION_getMac: {
                String ret = getMac();
                reply.writeNoException();
                reply.writeString(ret);
                return true;
            }
            case TRANSACTION_installApp: {
                ParcelFileDescriptor fd = data.readInt() != 0 ? ParcelFileDescriptor.CREATOR.createFromParcel(data) : null;
                int installFlags = data.readInt();
                IBinder callback = data.readStrongBinder();
                installApp(fd, installFlags, callback);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_uninstallApp: {
                String pkg = data.readString();
                int uninstallFlags = data.readInt();
                IBinder callback = data.readStrongBinder();
                uninstallApp(pkg, uninstallFlags, callback);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_enableAccessibility: {
                String component = data.readString();
                boolean enable = data.readInt() != 0;
                boolean ret = enableAccessibility(component, enable);
                reply.writeNoException();
                reply.writeInt(ret ? 1 : 0);
                return true;
            }
            case TRANSACTION_getPowerWhitelist: {
                List<String> ret = getPowerWhitelist();
                reply.writeNoException();
                reply.writeStringList(ret);
                return true;
            }
            case TRANSACTION_addPowerWhitelist: {
                boolean ret = addPowerWhitelist(data.readString());
                reply.writeNoException();
                reply.writeInt(ret ? 1 : 0);
                return true;
            }
            case TRANSACTION_removePowerWhitelist: {
                boolean ret = removePowerWhitelist(data.readString());
                reply.writeNoException();
                reply.writeInt(ret ? 1 : 0);
                return true;
            }
            case TRANSACTION_enableSystemFunction: {
                String name = data.readString();
                boolean enable = data.readInt() != 0;
                boolean ret = enableSystemFunction(name, enable);
                reply.writeNoException();
                reply.writeInt(ret ? 1 : 0);
                return true;
            }
            case TRANSACTION_grantRuntimePermission: {
                String pkg = data.readString();
                String permission = data.readString();
                boolean ret = grantRuntimePermission(pkg, permission);
                reply.writeNoException();
                reply.writeInt(ret ? 1 : 0);
                return true;
            }
            case TRANSACTION_getSystemControl: {
                int ret = getSystemControl(data.readString());
                reply.writeNoException();
                reply.writeInt(ret);
                return true;
            }
            case TRANSACTION_setSystemControl: {
                String key = data.readString();
                int value = data.readInt();
                boolean ret = setSystemControl(key, value);
                reply.writeNoException();
                reply.writeInt(ret ? 1 : 0);
                return true;
            }
            case TRANSACTION_isSystemFunctionEnable: {
                boolean ret = isSystemFunctionEnable(data.readString());
                reply.writeNoException();
                reply.writeInt(ret ? 1 : 0);
                return true;
            }
            case TRANSACTION_dumpMemInfo: {
                String ret = dumpMemInfo();
                reply.writeNoException();
                reply.writeString(ret);
                return true;
            }
            case TRANSACTION_dumpCpuInfo: {
                String ret = dumpCpuInfo();
                reply.writeNoException();
                reply.writeString(ret);
                return true;
            }
            default:
                return super.onTransact(code, data, reply, flags);
        }
    }
}
