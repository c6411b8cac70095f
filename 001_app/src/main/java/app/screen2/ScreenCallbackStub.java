/*
 * Receives screen callbacks over Binder and relays each payload to the target module's listener.
 * onTransact unpacks each call code into one of the send methods. Each send method wraps a
 * ScreenForwarder method in a callback adapter and posts it, with its arguments, to the module's
 * mainLoop, so the listener runs there rather than on the calling thread. The listener is looked
 * up from the target on every call, so calls that arrive while it is null are dropped, not queued.
 */
package app.screen2;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import app.binding.BoundFunction;
import app.bridge.BiCallbackAdapter;
import app.bridge.ImCallbackAdapter;
import app.data.ScreenFetchState;
import app.job.FunctionArgTask;
import app.screen.ScreenCallback;
import app.util6.EmptyLists;

import com.dorsazo.data.ConfigInfo;
import com.dorsazo.data.OnOffs;
import com.dorsazo.data.ScreenInfo;

import java.util.List;

public final class ScreenCallbackStub extends Binder implements ScreenCallback {
    public final ScreenModule target;

    @Override
    public final IBinder asBinder() {
        return this;
    }

    public ScreenCallbackStub(ScreenModule target2) {
        this.target = target2;
        // Registering this object under the descriptor lets queryLocalInterface hand it straight
        // to callers in the same process, so those calls skip parceling.
        attachInterface(this, "com.dorsazo.module.screen.IScreenCallback");
    }

    @Override
    public final void sendScreenInfo(ScreenInfo info, String filename) {
        ScreenForwarder bridge;
        ScreenModule module;
        // Drops the call when either argument is null or no listener is set; the listener is read
        // once here and reused for the adapter.
        if (filename != null && info != null && (bridge = (module = this.target).getListener()) != null) {
            BiCallbackAdapter adapter = new BiCallbackAdapter(2, bridge, ScreenForwarder.class, "onChanged", "onChanged(Lcom/dorsazo/data/ScreenInfo;Ljava/lang/String;)V", 0, 4);
            module.mainLoop.post(new BoundFunction(adapter, info, filename, 1));
        }
    }

    @Override
    public final void sendStatus(ScreenFetchState state) {
        if (state != null && this.target.getListener() != null) {
            this.target.mainLoop.post(new FunctionArgTask(new ImCallbackAdapter(1, this.target.getListener(), ScreenForwarder.class, "onFetchStateChanged", "onFetchStateChanged(Lcom/dorsazo/data/ScreenFetchState;)V", 0, 14), state));
        }
    }

    @Override
    public final void sendConfig(ConfigInfo configInfo) {
        if (configInfo != null && this.target.getListener() != null) {
            this.target.mainLoop.post(new FunctionArgTask(new ImCallbackAdapter(1, this.target.getListener(), ScreenForwarder.class, "onConfigChanged", "onConfigChanged(Lcom/dorsazo/data/ConfigInfo;)V", 0, 12), configInfo));
        }
    }

    @Override
    public final void sendPair(String key, String value) {
        ScreenModule module = this.target;
        ScreenForwarder bridge = module.getListener();
        if (bridge != null) {
            BiCallbackAdapter adapter = new BiCallbackAdapter(2, bridge, ScreenForwarder.class, "onConfigExtraInfo", "onConfigExtraInfo(Ljava/lang/String;Ljava/lang/String;)V", 0, 3);
            if (key != null && value != null) {
                module.mainLoop.post(new BoundFunction(adapter, key, value, 1));
            }
        }
    }

    @Override
    public final void sendScreens(List list) {
        if (this.target.getListener() != null) {
            // A null list from the sender is replaced by the shared empty list, so onOnOffChanged
            // never receives null; unlike the other send methods, this one forwards even an absent
            // payload.
            this.target.mainLoop.post(new FunctionArgTask(new ImCallbackAdapter(1, this.target.getListener(), ScreenForwarder.class, "onOnOffChanged", "onOnOffChanged(Ljava/util/List;)V", 0, 13), list != null ? list : EmptyLists.EMPTY));
        }
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        ConfigInfo configInfo;
        ScreenInfo screenInfo;
        ScreenFetchState screenFetchState;
        // Only the user call range, up to 0xFFFFFF, is checked against the descriptor token;
        // system codes such as the interface query below pass without one.
        if (code >= 1 && code <= 16777215) {
            data.enforceInterface("com.dorsazo.module.screen.IScreenCallback");
        }
        // The standard Binder interface query is answered with the descriptor string.
        if (code == 1598968902) {
            reply.writeString("com.dorsazo.module.screen.IScreenCallback");
            return true;
        } else if (code == 1) {
            String readString = data.readString();
            // A nullable parcelable is preceded by an int flag, where 0 means null, so the
            // object's fields are read only when the flag is nonzero. The string is read before
            // the flag because the sender writes it first.
            if (data.readInt() != 0) {
                screenInfo = ScreenInfo.CREATOR.createFromParcel(data);
            } else {
                screenInfo = null;
            }
            sendScreenInfo(screenInfo, readString);
            return true;
        } else if (code == 2) {
            if (data.readInt() != 0) {
                screenFetchState = ScreenFetchState.CREATOR.createFromParcel(data);
            } else {
                screenFetchState = null;
            }
            sendStatus(screenFetchState);
            return true;
        } else if (code == 3) {
            if (data.readInt() != 0) {
                configInfo = ConfigInfo.CREATOR.createFromParcel(data);
            } else {
                configInfo = null;
            }
            sendConfig(configInfo);
            return true;
        } else if (code == 4) {
            String readString2 = data.readString();
            String readString3 = data.readString();
            sendPair(readString2, readString3);
            return true;
        } else if (code != 5) {
            // Codes outside 1 to 5 and the interface query go to Binder's default handling; for
            // codes 1 to 5 nothing is written to reply.
            return super.onTransact(code, data, reply, flags);
        } else {
            sendScreens(data.createTypedArrayList(OnOffs.CREATOR));
            return true;
        }
    }
}
