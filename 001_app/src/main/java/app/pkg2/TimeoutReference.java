package app.pkg2;

import app.binding.FunctionBinding;
import app.binding.ParcelDecoder;

/**
 * Method references of ServiceConnector, run through LambdaBinding. kind 0 is
 * didConnectServiceTimeout: a connect still pending 5000 ms after it started is reported as
 * "server-cant-bind" (state 6). The binding is kept, so a late onServiceConnected still moves the
 * connector to connected.
 */
public final class TimeoutReference extends FunctionBinding {
    public final int kind;

    public TimeoutReference(Class targetClass, String name, int kind) {
        super(targetClass, name);
        this.kind = kind;
    }

    @Override
    public final Object apply(Object target, ParcelDecoder decoder) {
        ServiceConnector connector = (ServiceConnector) target;
        synchronized (connector) {
            connector.setRetryTask(null);
            if (connector.state != 2) {
                return null;
            }
        }
        connector.setState(6);
        return null;
    }
}
