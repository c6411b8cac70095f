/*
 * Zero-argument callback that binds or unbinds a PlayerServiceManager, depending on a kind code
 * fixed at construction. It returns Unit so Kotlin callers can use it as a function value.
 */
package monitor;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import player.client.PlayerServiceManager;
import app.runtime.AppGlobals;

public final class ContextAwareAction implements Function0 {
    public final int kind;
    public final PlayerServiceManager callbackTarget;

    public ContextAwareAction(PlayerServiceManager callbackTarget, int kind) {
        this.kind = kind;
        this.callbackTarget = callbackTarget;
    }

    @Override
    public final Object invoke() {
        // Kind 0 binds with the application context; every other value, not only 1, unbinds.
        switch (kind) {
            case 0: {
                callbackTarget.bind(AppGlobals.getAppContext());
                return Unit.INSTANCE;
            }
            default: {
                callbackTarget.unbind();
                return Unit.INSTANCE;
            }
        }
    }
}
