package util;

/**
 * Constants of the server's open API ("com.dorsazo.open_bridge.IApi", served by app.ipc.ServiceStub
 * mode 0): code 1 gets a module binder by name, code 2 reads the server version.
 */
public final class ArgumentMatcher {
    public static final String DESCRIPTOR = "com.dorsazo.open_bridge.IApi";
    public static final int TRANSACTION_CODE = 1;
    public static final int TRANSACTION_VERSION = 2;

    private ArgumentMatcher() {
    }
}
