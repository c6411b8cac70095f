package openbridge.ipc;

import ipc.IpcCallback;

/**
 * The result callback an app hands to the open API ("com.dorsazo.open_bridge.IResultCallback"):
 * code 1 carries a bundle (null on success) and a message.
 */
public interface ResultStub extends IpcCallback {
    String DESCRIPTOR = "com.dorsazo.open_bridge.IResultCallback";
}
