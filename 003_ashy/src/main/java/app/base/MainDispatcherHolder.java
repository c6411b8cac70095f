package app.base;

import android.os.Looper;

import checks.Checks;
import app.drawable.state.DrawableState;
import app.drawable.state.LooperPump;

import java.io.Serializable;
import java.util.HashMap;

public final class MainDispatcherHolder implements Serializable {
    public static final MainDispatcherHolder INSTANCE = new MainDispatcherHolder();

    public final Object getMainScope() {
        Object state = null;

        Looper mainLooper = Looper.getMainLooper();
        if (mainLooper != null) {
            HashMap<Looper, DrawableState> states = DrawableState.children;
            // The map is shared across loopers, so the lookup and insert run under its lock. This
            // creates at most one DrawableState per looper.
            synchronized (states) {
                state = states.get(mainLooper);
                if (state == null) {
                    DrawableState newState = new DrawableState(new LooperPump(mainLooper));
                    state = newState;
                    states.put(mainLooper, newState);
                }
            }
        }
        Checks.checkNotNull(state);
        return state;
    }

    @Override
    public final String toString() {
        String str = getClass().getGenericInterfaces()[0].toString();
        // strip the "kotlin.jvm.functions." prefix
        if (str.startsWith("kotlin.jvm.functions.")) {
            // 21 is the length of the stripped prefix, so "kotlin.jvm.functions.Function0" becomes
            // "Function0".
            str = str.substring(21);
        }
        Checks.checkValue("renderLambdaToString(...)", str);
        return str;
    }
}
