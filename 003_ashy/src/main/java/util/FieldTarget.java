package util;

import android.os.IInterface;

/**
 * The server's open API ("com.dorsazo.open_bridge.IApi") as the client library holds it; the
 * calls are built on the proxy (RemoteBinderHolder).
 */
public interface FieldTarget extends IInterface {
}
