/*
 * Binds to one fixed collector service and exposes it as a RecoveryCollectInterface. The
 * constructor passes a timeout of 0 together with mask 8, so the parent falls back to its
 * 60-second idle timeout, and castBinder wraps the connected binder through
 * RecoveryCollectStub.asInterface.
 */
package app.recovery2;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import android.os.IBinder;

public final class RecoveryCollectClient extends DelayedUnbindBinder {

    public static final Companion companion = new Companion(null);

    @Override
    protected RecoveryCollectInterface castBinder(IBinder binder) {
        Intrinsics.checkNotNullParameter(binder, "binder");
        RecoveryCollectInterface collectInterface = RecoveryCollectInterface.RecoveryCollectStub.asInterface(binder);
        Intrinsics.checkNotNull(collectInterface);
        return collectInterface;
    }

    public RecoveryCollectClient() {
        super("com.dorsazo.server",
                "com.dorsazo.server.app.RecoveryCollectService",
                "RecoveryCollect",
                0, 8,(DefaultConstructorMarker)null);

    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
