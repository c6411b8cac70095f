/*
 * A Function0 bound to one RetryTimer so a FunctionTask can carry it; invoke forwards to
 * RetryTimer.onTaskFired on the stored receiver and returns Unit.
 */
package service;

import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.functions.Function0;
import kotlin.Unit;

// 对 RetryTimer 的 retry 函数引用
final class RetryInvoker extends FunctionReferenceImpl implements Function0 {
    RetryInvoker(Object receiver) {
        super(0, receiver, RetryController.RetryTimer.class, "retry", "retry()V", 0);
    }

    @Override
    public Object invoke() {
        retry();
        return Unit.INSTANCE;
    }

    public final void retry() {
        RetryController.RetryTimer.onTaskFired((RetryController.RetryTimer) this.receiver);
    }
}
