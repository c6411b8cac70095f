/*
 * Runs a tinymix shell command on control 7 with the value 253 when enabled and 0 when not. The
 * value is passed twice to the formatter that builds the command.
 */
package app.screen3;

import adb.RuntimeModule;

import app.util.StringFormat;

public final class MixerSetter implements Runnable {
    public final boolean enabled;

    public MixerSetter(boolean z) {
        this.enabled = z;
    }

    @Override
    public final void run() {
        int i = this.enabled ? 253 : 0;
        RuntimeModule.getInstance().runShellCommand(StringFormat.formatRotation(i, i, "/system/bin/tinymix 7 ", " "));
    }
}
