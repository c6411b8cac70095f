package app.console;

import adb.ValueListener;
import app.shell.LogSender;

/**
 * Reports a wifi operation's result to an optional log; mode 0 uses connect messages and any other
 * mode uses save messages.
 */
public final class OperationCallback implements ValueListener {

    public final int mode;

    public final LogSender listener;

    public final WifiConfigCmdHandler session;

    public OperationCallback(LogSender logSender, WifiConfigCmdHandler wifiConfigCmdHandler, int mode) {
        this.mode = mode;
        this.listener = logSender;
        this.session = wifiConfigCmdHandler;
    }

    @Override
    public final void onValueChanged(int value) {
        switch (mode) {
            case 0: {
                LogSender log = listener;
                WifiConfigCmdHandler handler = session;

                if (log != null) {
                    log.error("Connect failed, reason: " + value);
                }
                // Both failure paths reset the handler's state receiver with null; success leaves
                // it untouched.
                handler.registerStateReceiver(null);
                return;
            }
            default: {
                LogSender log = listener;
                WifiConfigCmdHandler handler = session;

                if (log != null) {
                    log.error("Save failed, reason: " + value);
                }
                handler.registerStateReceiver(null);
                return;
            }
        }
    }

    @Override
    public final void onReady() {
        switch (mode) {
            case 0: {
                LogSender log = listener;

                if (log != null) {
                    log.info("Connected!");
                }
                return;
            }
            default: {
                LogSender log = listener;

                if (log != null) {
                    log.info("Saved!");
                }
                return;
            }
        }
    }
}
