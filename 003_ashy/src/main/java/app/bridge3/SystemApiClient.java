/*
 * Implements SystemApi by sending each call across a binder to a remote service, which is reached
 * through the IInterface returned by getService from ServiceHolder. Most methods write their own
 * Parcel transaction with a fixed code, and the rest call helper methods on SystemApiProxy. Every
 * remote method follows the same pattern: it returns a fixed default when getService returns null,
 * and it catches any Throwable, logs it and returns the same default. As a result, callers never
 * see an exception and cannot tell a failure from a remote answer equal to that default. Install
 * and uninstall hand back an AsyncResultImpl in place of a direct value.
 */
package app.bridge3;

import android.content.ComponentName;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.SystemProperties;
import android.util.Log;

import app.binding.ParcelDecoder;
import app.util4.SystemApiProxy;

import com.dorsazo.api.AsyncResult;
import com.dorsazo.api.SystemApi;
import com.dorsazo.api.SystemApiDefaults;
import com.dorsazo.open_module.DorsazoApiBroker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Transaction codes below follow the remote ISystemApi binder interface.
public final class SystemApiClient extends ServiceHolder implements SystemApi {

    public SystemApiClient(String serviceName, DorsazoApiBroker broker) {
        super(serviceName, broker);
    }

    /**
     * Every binder is wrapped in a proxy that marshals each call (the calls below all go through
     * SystemApiProxy.remote; a local SystemApiStub takes the transactions in place). The
     * descriptor must match the interface token written by every call below.
     */
    @Override
    public final IInterface wrapBinder(IBinder binder) {
        // Only remote is set on the new proxy, so every transaction made through it goes to this
        // binder.
        SystemApiProxy proxy = new SystemApiProxy();
        proxy.remote = binder;
        return proxy;
    }

    @Override
    public boolean addPowerWhitelist(String pkg) {
        // When getService returns null, no call is made and false is returned.
        IInterface service = getService();
        if (service != null) {
            try {
                SystemApiProxy proxy = (SystemApiProxy) service;
                // Both parcels come from the shared pool, so the finally block recycles them on
                // every path, including when transact or a read throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token must be written first, because the remote side checks it before
                    // reading the package name.
                    data.writeInterfaceToken("com.dorsazo.open_bridge.ISystemApi");
                    data.writeString(pkg);
                    // Flags 0 makes this a blocking call, so the reply is filled in before
                    // transact returns.
                    proxy.remote.transact(12, data, reply, 0);
                    // If the remote side threw, readException throws it again here; the catch
                    // below then turns it into a false result.
                    reply.readException();
                    // The remote side sends its boolean as an int, so any nonzero value reads as
                    // true.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            catch (Throwable e) {
                String msg = "apiCall failed: " + e;
                if (ParcelDecoder.isLogEnabled()) {
                    ParcelDecoder.logError(tag, msg);
                }
            }
        }
        return false;
    }

    @Override
    public boolean enableAccessibility(ComponentName cn, boolean enable) {
        IInterface service = getService();
        if (service != null) {
            try {
                // A null cn throws NullPointerException here, which the catch turns into false.
                String flat = cn.flattenToString();
                // The component travels as its flattened "package/class" string together with the
                // flag.
                return ((SystemApiProxy) service).setEnabled(flat, enable);
            }
            catch (Throwable e) {
                String msg = "apiCall failed: " + e;
                if (ParcelDecoder.isLogEnabled()) {
                    ParcelDecoder.logError(tag, msg);
                }
            }
        }
        return false;
    }

    @Override
    public boolean enableSystemFunction(String function, boolean value) {
        IInterface service = getService();
        if (service != null) {
            try {
                // Sends the function name and flag through the proxy helper and returns its answer
                // unchanged.
                return ((SystemApiProxy) service).setAllowed(function, value);
            }
            catch (Throwable e) {
                String msg = "apiCall failed: " + e;
                if (ParcelDecoder.isLogEnabled()) {
                    ParcelDecoder.logError(tag, msg);
                }
            }
        }
        return false;
    }

    @Override
    public String getMac() {
        IInterface service = getService();
        if (service != null) {
            try {
                SystemApiProxy proxy = (SystemApiProxy) service;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dorsazo.open_bridge.ISystemApi");
                    // Only the interface token is written, since this transaction takes no
                    // arguments.
                    proxy.remote.transact(7, data, reply, 0);
                    reply.readException();
                    // The remote side may send a null string, and the caller then gets null just
                    // as on failure.
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            catch (Throwable e) {
                String msg = "apiCall failed: " + e;
                if (ParcelDecoder.isLogEnabled()) {
                    ParcelDecoder.logError(tag, msg);
                }
            }
        }
        return null;
    }

    @Override
    public List<String> getPowerWhitelist() {
        // Collections.emptyList is immutable, so callers must not add to the list returned on
        // failure.
        List<String> defaultValue = Collections.emptyList();
        IInterface service = getService();
        if (service != null) {
            try {
                SystemApiProxy proxy = (SystemApiProxy) service;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                ArrayList<String> result;
                try {
                    data.writeInterfaceToken("com.dorsazo.open_bridge.ISystemApi");
                    proxy.remote.transact(11, data, reply, 0);
                    reply.readException();
                    // createStringArrayList returns null when the remote side wrote a null list.
                    result = reply.createStringArrayList();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                // The result is kept in a local and returned only after finally has recycled the
                // parcels; a null list falls through to the empty default.
                if (result != null) {
                    return result;
                }
            }
            catch (Throwable e) {
                String msg = "apiCall failed: " + e;
                if (ParcelDecoder.isLogEnabled()) {
                    ParcelDecoder.logError(tag, msg);
                }
            }
        }
        return defaultValue;
    }

    @Override
    public String getProp(String key, String defValue) {
        // The local system property is read first, and SystemProperties.get returns defValue when
        // the property is unset. For example, with an unset key and defValue "x", localValue is
        // "x" with length 1 and is returned without calling the service.
        String localValue = SystemProperties.get(key, defValue);
        if (localValue.length() > 0) {
            return localValue;
        }
        // The service is asked only when both the local property and defValue are empty.
        IInterface service = getService();
        if (service != null) {
            try {
                // The same default is passed on, so the remote side can fall back to it as well.
                return ((SystemApiProxy) service).getProperty(key, defValue);
            }
            catch (Throwable e) {
                String msg = "apiCall failed: " + e;
                if (ParcelDecoder.isLogEnabled()) {
                    ParcelDecoder.logError(tag, msg);
                }
            }
        }
        return defValue;
    }

    @Override
    public int getSystemControl(String key) {
        IInterface service = getService();
        if (service != null) {
            try {
                SystemApiProxy proxy = (SystemApiProxy) service;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dorsazo.open_bridge.ISystemApi");
                    data.writeString(key);
                    // Transaction 16 takes the key string and returns an int.
                    proxy.remote.transact(16, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            catch (Throwable e) {
                String msg = "apiCall failed: " + e;
                if (ParcelDecoder.isLogEnabled()) {
                    ParcelDecoder.logError(tag, msg);
                }
            }
        }
        // -1 is both the failure value and a possible remote answer, so callers cannot tell them
        // apart.
        return -1;
    }

    @Override
    public boolean gotoSleep(long timeout) {
        IInterface service = getService();
        if (service != null) {
            try {
                SystemApiProxy proxy = (SystemApiProxy) service;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dorsazo.open_bridge.ISystemApi");
                    // The timeout travels as a long, which matches the int64 field the remote side
                    // reads.
                    data.writeLong(timeout);
                    proxy.remote.transact(1, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            catch (Throwable e) {
                String msg = "apiCall failed: " + e;
                if (ParcelDecoder.isLogEnabled()) {
                    ParcelDecoder.logError(tag, msg);
                }
            }
        }
        return false;
    }

    @Override
    public boolean grantRuntimePermission(String pkg, String permission) {
        IInterface service = getService();
        if (service != null) {
            try {
                // Calls the proxy's checkPermission with the package and permission and returns
                // its boolean.
                return ((SystemApiProxy) service).checkPermission(pkg, permission);
            }
            catch (Throwable e) {
                String msg = "apiCall failed: " + e;
                if (ParcelDecoder.isLogEnabled()) {
                    ParcelDecoder.logError(tag, msg);
                }
            }
        }
        return false;
    }

    @Override
    public AsyncResult installApp(File apkFile, int flags) {
        // Problems with the local file are reported through the AsyncResult with their own codes:
        // -1 for a missing file and -2 for an open failure, and no binder call is made.
        if (!apkFile.exists()) {
            String msg = "File not found: " + apkFile.getPath();
            return new AsyncResultImpl(new ErrorReporter(-1, msg));
        }
        ParcelFileDescriptor pfd;
        try {
            // The file is opened read-only here so that the descriptor, not the path, is what
            // crosses the binder.
            pfd = ParcelFileDescriptor.open(apkFile, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            String msg = "Can't open file: " + e.getMessage();
            return new AsyncResultImpl(new ErrorReporter(-2, msg));
        }
        // ProxyCallTask gets this client, the descriptor, flags and 0; uninstallApp passes the
        // package name and 1 in the same position.
        return new AsyncResultImpl(new ProxyCallTask(this, pfd, flags, 0));
    }

    @Override
    public boolean isSystemFunctionEnable(String function) {
        IInterface service = getService();
        if (service != null) {
            try {
                SystemApiProxy proxy = (SystemApiProxy) service;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dorsazo.open_bridge.ISystemApi");
                    data.writeString(function);
                    // Transaction 18 returns the state of the named function as an int, which is
                    // read as a boolean.
                    proxy.remote.transact(18, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            catch (Throwable e) {
                String msg = "apiCall failed: " + e;
                if (ParcelDecoder.isLogEnabled()) {
                    ParcelDecoder.logError(tag, msg);
                }
            }
        }
        return false;
    }

    @Override
    public boolean reboot(boolean force) {
        IInterface service = getService();
        if (service != null) {
            try {
                SystemApiProxy proxy = (SystemApiProxy) service;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dorsazo.open_bridge.ISystemApi");
                    // The boolean is written as 1 or 0, because this transaction reads an int.
                    data.writeInt(force ? 1 : 0);
                    proxy.remote.transact(5, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            catch (Throwable e) {
                String msg = "apiCall failed: " + e;
                if (ParcelDecoder.isLogEnabled()) {
                    ParcelDecoder.logError(tag, msg);
                }
            }
        }
        return false;
    }

    @Override
    public boolean removePowerWhitelist(String pkg) {
        IInterface service = getService();
        if (service != null) {
            try {
                SystemApiProxy proxy = (SystemApiProxy) service;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dorsazo.open_bridge.ISystemApi");
                    data.writeString(pkg);
                    // This uses the same layout as addPowerWhitelist but transaction 13 in place
                    // of 12.
                    proxy.remote.transact(13, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            catch (Throwable e) {
                String msg = "apiCall failed: " + e;
                if (ParcelDecoder.isLogEnabled()) {
                    ParcelDecoder.logError(tag, msg);
                }
            }
        }
        return false;
    }

    @Override
    public AsyncResult screenrecord(File saveTo, int width, int height, int bitRate, int timeLimit) {
        // Recording is done by SystemApiDefaults, which gets this client for any calls it makes.
        return SystemApiDefaults.screenrecord(this, saveTo, width, height, bitRate, timeLimit);
    }

    @Override
    public boolean screenshot(File saveTo, int width, int height, long timeout) {
        IInterface service = getService();
        if (service != null) {
            try {
                boolean success;
                ParcelFileDescriptor fd = null;
                try {
                    // getParentFile returns null for a bare file name, and that case returns false
                    // without contacting the service.
                    File dir = saveTo.getParentFile();
                    // Short-circuit order matters here: the directory is created only if it is
                    // missing, and the file is created only after the directory exists. If either
                    // step fails, the result is false and nothing is opened.
                    if (dir != null && (dir.exists() || dir.mkdirs()) && (saveTo.exists() || saveTo.createNewFile())) {
                        // The file is opened read-write so the remote side can write the image
                        // into the existing file through the descriptor.
                        fd = ParcelFileDescriptor.open(saveTo, ParcelFileDescriptor.MODE_READ_WRITE);
                        String name = saveTo.getName();
                        // The file name is sent along with the descriptor because the descriptor
                        // does not carry the name.
                        success = ((SystemApiProxy) service).sendFileData(fd, name, width, height, timeout);
                    }
                    else {
                        success = false;
                    }
                }
                catch (IOException e) {
                    success = false;
                    Log.e("system", "screenshot failed: " + e);
                }
                finally {
                    // The descriptor is closed on every path, including success; it is still null
                    // when the file was never opened.
                    ParcelDecoder.closeQuietly(fd);
                }
                return success;
            }
            catch (Throwable e) {
                String msg = "apiCall failed: " + e;
                if (ParcelDecoder.isLogEnabled()) {
                    ParcelDecoder.logError(tag, msg);
                }
            }
        }
        return false;
    }

    @Override
    public boolean setSystemControl(String key, int value) {
        IInterface service = getService();
        if (service != null) {
            try {
                // The key and int value go through the proxy's setOption, and its boolean is
                // returned.
                return ((SystemApiProxy) service).setOption(key, value);
            }
            catch (Throwable e) {
                String msg = "apiCall failed: " + e;
                if (ParcelDecoder.isLogEnabled()) {
                    ParcelDecoder.logError(tag, msg);
                }
            }
        }
        return false;
    }

    @Override
    public boolean shutdown(boolean force) {
        IInterface service = getService();
        if (service != null) {
            try {
                SystemApiProxy proxy = (SystemApiProxy) service;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dorsazo.open_bridge.ISystemApi");
                    data.writeInt(force ? 1 : 0);
                    // Transaction 4 uses the same force encoding as reboot, which uses 5.
                    proxy.remote.transact(4, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            catch (Throwable e) {
                String msg = "apiCall failed: " + e;
                if (ParcelDecoder.isLogEnabled()) {
                    ParcelDecoder.logError(tag, msg);
                }
            }
        }
        return false;
    }

    @Override
    public AsyncResult uninstallApp(String pkg, int flags) {
        // Unlike installApp, this runs no local checks, so any error is left to the task and the
        // remote side.
        return new AsyncResultImpl(new ProxyCallTask(this, pkg, flags, 1));
    }

    @Override
    public boolean wakeUp(long timeout) {
        IInterface service = getService();
        if (service != null) {
            try {
                SystemApiProxy proxy = (SystemApiProxy) service;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.dorsazo.open_bridge.ISystemApi");
                    data.writeLong(timeout);
                    // This is the same layout as gotoSleep, but with transaction 2.
                    proxy.remote.transact(2, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            catch (Throwable e) {
                String msg = "apiCall failed: " + e;
                if (ParcelDecoder.isLogEnabled()) {
                    ParcelDecoder.logError(tag, msg);
                }
            }
        }
        return false;
    }

    @Override
    public String dumpMemInfo() {
        IInterface service = getService();
        if (service != null) {
            try {
                // Returns the proxy's dump text; null is returned both on failure and when no
                // service is bound.
                return ((SystemApiProxy) service).dumpMemInfo();
            }
            catch (Throwable e) {
                String msg = "apiCall failed: " + e;
                if (ParcelDecoder.isLogEnabled()) {
                    ParcelDecoder.logError(tag, msg);
                }
            }
        }
        return null;
    }

    @Override
    public String dumpCpuInfo() {
        IInterface service = getService();
        if (service != null) {
            try {
                // Like dumpMemInfo, this returns null when the call fails or getService returns
                // null.
                return ((SystemApiProxy) service).dumpCpuInfo();
            }
            catch (Throwable e) {
                String msg = "apiCall failed: " + e;
                if (ParcelDecoder.isLogEnabled()) {
                    ParcelDecoder.logError(tag, msg);
                }
            }
        }
        return null;
    }
}
