/*
 * Supplies, as a Kotlin Function0 singleton, the MessageLoop bound to the Android main Looper;
 * AppGlobals hands INSTANCE to its ServiceLock as the initializer for mainDispatcher.
 */
package app.base;

import android.os.Looper;

import checks.Checks;
import app.job.MessageLoop;

import java.io.Serializable;

import kotlin.jvm.functions.Function0;

public final class MainDispatcherHolder implements Function0<Object>, Serializable {
    public static final MainDispatcherHolder INSTANCE = new MainDispatcherHolder();

    /** The main looper's MessageLoop (MessageLoop keeps one loop per Looper). */
    public final Object getMainScope() {
        Object loop = MessageLoop.forLooper(Looper.getMainLooper());
        Checks.checkNotNull(loop);
        return loop;
    }

    /** The lazy initializer of AppGlobals.mainDispatcher. */
    @Override
    public final Object invoke() {
        return getMainScope();
    }

    @Override
    public final String toString() {
        // For this class the first generic interface is Function0<Object>, so str starts as
        // "kotlin.jvm.functions.Function0<java.lang.Object>".
        String str = getClass().getGenericInterfaces()[0].toString();
        // strip the "kotlin.jvm.functions." prefix
        if (str.startsWith("kotlin.jvm.functions.")) {
            // 21 is the length of that prefix, which leaves "Function0<java.lang.Object>".
            str = str.substring(21);
        }
        Checks.checkValue("renderLambdaToString(...)", str);
        return str;
    }
}
