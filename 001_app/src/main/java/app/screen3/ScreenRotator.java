/*
 * Base for per-screen rotators. Subclasses name themselves, perform rotate and report whether they
 * support rotation; isRotationSupported defaults to true and tryHandle defaults to false, meaning
 * not handled.
 */
package app.screen3;

import ipc.WindowLayoutBuilder;

public abstract class ScreenRotator {
    public final String screenName;

    public abstract String getRotatorName();

    public boolean isRotationSupported() {
        return true;
    }

    public abstract void rotate(int i);

    public abstract boolean supportsRotation();

    public boolean tryHandle(WindowLayoutBuilder windowLayoutBuilder, int i) {
        return false;
    }

    public ScreenRotator(String str) {
        this.screenName = str;
    }
}
