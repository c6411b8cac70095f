package app.looper;

import app.binding.AbstractFunction;
import ashy.earl.common.util.ServiceBroker;
import ashy.earl.common.util.TimeoutToken;

/**
 * A task for a TaskLoop: runs what token names on target. The TimeoutToken names the broker's
 * connect timeout.
 */
public final class PostedTask extends AbstractFunction {
    public final TaskCounter token;
    public final Object target;

    public PostedTask(TaskCounter token, Object target) {
        this.token = token;
        this.target = target;
    }

    @Override
    public Object invokeBody() {
        if (token instanceof TimeoutToken) {
            ServiceBroker.handleConnectTimeout((ServiceBroker) target);
            return null;
        }
        throw new IllegalStateException("unknown task token " + token);
    }

    @Override
    public String toString() {
        return token instanceof TimeoutToken ? "ServiceBroker.didConnectServiceTimeout" : super.toString();
    }
}
