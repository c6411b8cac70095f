package app.bridge3;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.binding.ParcelDecoder;
import app.expr.ExpressionEvaluator;
import app.expr.ExpressionException;

import com.dorsazo.api.DebugApi;
import com.dorsazo.api.OpenRemoteShell;
import com.dorsazo.debug.ArtDump;
import com.dorsazo.open_bridge.ShellData;
import com.dorsazo.open_module.DorsazoApiBroker;

import java.util.HashMap;

/**
 * The "debug" open API ("com.dorsazo.open_bridge.IDebugApi", served by the server's
 * app.core.ModuleStub kind 7): code 1 registers the app's shell callback (binder, protocol
 * version), code 2 announces a command (CmdInfo), code 3 posts a command's result (consoleId, cmd,
 * isError, text, ShellData). The server runs the app's commands through the shell callback
 * ("com.dorsazo.open_bridge.IShellCallback": code 1 runShell, code 2 setCallbackState).
 * Expressions (executeRun) and preset objects are evaluated in this process.
 */
public final class DebugService extends ServiceHolder implements DebugApi {
    public static final String DESCRIPTOR = "com.dorsazo.open_bridge.IDebugApi";

    /**
     * One map for the process: the server keeps the shell callback a uid registered first (until
     * the process dies), so commands registered through a later DebugService (after the broker's
     * teardown) are run through the first one's callback and must be found there too.
     */
    private static final HashMap<String, ICmdHandler> mHandlers = new HashMap<>();
    private final ShellCallback mShellCallback = new ShellCallback(this);
    /** The debug binder the shell callback was registered with (a new connection registers again). */
    private IBinder mBoundBinder;
    /** Domain and state the server last gave through setCallbackState. */
    public String shellDomain;
    public boolean shellEnabled;

    public DebugService(DorsazoApiBroker broker) {
        super("debug", broker);
    }

    /** The debug API's binder itself: every call below writes its own transaction. */
    @Override
    public IInterface wrapBinder(final IBinder binder) {
        return new IInterface() {
            @Override
            public IBinder asBinder() {
                return binder;
            }
        };
    }

    /**
     * Registers this app's shell callback with the server (once per connection) and routes
     * OpenRemoteShell's handlers and results through this API.
     */
    @Override
    public void bindShell() {
        OpenRemoteShell.get().setDispatcher(new OpenRemoteShell.ShellDispatcher() {
            @Override
            public void onHandlerRegistered(DebugApi.CmdInfo cmd) {
                sendCmdInfo(cmd);
            }

            @Override
            public void onShellResult(String session, String msg, boolean error, String extraMsg, DebugApi.Data extra) {
                DebugApi.Data data = extra == null
                        ? new DebugApi.Data(error, extraMsg, null, null, null)
                        : new DebugApi.Data(error, extraMsg, extra.pfd, extra.pfdName, extra.pfdSize);
                postCmdResult(session, msg, data);
            }
        });
        registerShellCallback();
    }

    private boolean registerShellCallback() {
        IInterface service = getService();
        synchronized (this) {
            if (service == null) {
                return false;
            }
            if (mBoundBinder == service.asBinder()) {
                return true;
            }
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeStrongBinder(mShellCallback);
            data.writeInt(API_VERSION);
            service.asBinder().transact(1, data, reply, 0);
            reply.readException();
            synchronized (this) {
                mBoundBinder = service.asBinder();
            }
            return true;
        } catch (Throwable e) {
            logFailure(e);
            return false;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    private boolean sendCmdInfo(DebugApi.CmdInfo info) {
        IInterface service = getService();
        if (service == null || info == null) {
            return false;
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeInt(1);
            String[] help = info.help != null ? info.help : new String[0];
            new com.dorsazo.open_bridge.CmdInfo(info.cmd, info.desc, help).writeToParcel(data, 0);
            service.asBinder().transact(2, data, reply, 0);
            reply.readException();
            return true;
        } catch (Throwable e) {
            logFailure(e);
            return false;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /**
     * The handler answers the commands named by its CmdInfo; the server learns the command and
     * calls back through the shell callback.
     */
    @Override
    public boolean registerCmdHandler(ICmdHandler handler) {
        if (handler == null) {
            return false;
        }
        DebugApi.CmdInfo cmdInfo = handler.getInfo();
        synchronized (mHandlers) {
            mHandlers.put(cmdInfo.cmd, handler);
        }
        if (!registerShellCallback()) {
            return false;
        }
        return sendCmdInfo(cmdInfo);
    }

    /** Runs a command the server sent: a registered ICmdHandler first, else OpenRemoteShell. */
    public String runShell(String consoleId, String cmd, String[] args) {
        ICmdHandler handler;
        synchronized (mHandlers) {
            handler = mHandlers.get(cmd);
        }
        if (handler != null) {
            handler.handleCmd(consoleId, cmd, args);
        } else {
            OpenRemoteShell.get().dispatchCommand(consoleId, cmd, args);
        }
        return null;
    }

    @Override
    public boolean postCmdResult(String consoleId, String cmd, Data extra) {
        IInterface service = getService();
        if (service == null) {
            return false;
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DESCRIPTOR);
            data.writeString(consoleId);
            data.writeString(cmd);
            data.writeInt(extra != null && extra.isError ? 1 : 0);
            data.writeString(extra != null ? extra.text : null);
            if (extra != null && extra.pfd != null) {
                long size = 0L;
                try {
                    size = Long.parseLong(extra.pfdSize);
                } catch (NumberFormatException ignored) {
                }
                data.writeInt(1);
                new ShellData(extra.pfd, extra.pfdName, size).writeToParcel(data, 0);
            } else {
                data.writeInt(0);
            }
            service.asBinder().transact(3, data, reply, 0);
            reply.readException();
            return true;
        } catch (Throwable e) {
            logFailure(e);
            return false;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public String getArtDump() {
        return ArtDump.nativeDumpForSigQuit();
    }

    @Override
    public Object executeRun(String expression) throws ExpressionException {
        return ExpressionEvaluator.getInstance().eval(expression);
    }

    @Override
    public boolean executePresetObject(String objKey, Object params) {
        ExpressionEvaluator evaluator = ExpressionEvaluator.getInstance();
        synchronized (evaluator) {
            evaluator.presetValues.put(objKey, params);
        }
        return true;
    }

    private void logFailure(Throwable e) {
        String msg = "apiCall failed: " + e;
        if (ParcelDecoder.isLogEnabled()) {
            ParcelDecoder.logError(tag, msg);
        }
    }

    /** The app's IShellCallback, held by the server. */
    public static final class ShellCallback extends Binder implements IInterface {
        public static final String DESCRIPTOR = "com.dorsazo.open_bridge.IShellCallback";
        public final DebugService api;

        public ShellCallback(DebugService api) {
            this.api = api;
            attachInterface(this, DESCRIPTOR);
        }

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
            if (code == 1) {
                String consoleId = data.readString();
                String cmd = data.readString();
                String[] args = data.createStringArray();
                String rst = api.runShell(consoleId, cmd, args);
                reply.writeNoException();
                reply.writeString(rst);
                return true;
            }
            if (code == 2) {
                String domain = data.readString();
                boolean enabled = data.readInt() != 0;
                synchronized (api) {
                    api.shellDomain = domain;
                    api.shellEnabled = enabled;
                }
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }
}
