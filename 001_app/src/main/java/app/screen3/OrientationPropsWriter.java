/*
 * Stores the orientation name and the rotation value in two persistent system properties, then
 * sets the display rotation. Both properties are written before the rotation is applied.
 */
package app.screen3;

import adb.SystemPropertiesModule;
import adb.WindowManagerHolder;

public final class OrientationPropsWriter implements Runnable {
    public final String orientation;
    public final int rotationValue;
    /**
     * Passed unchanged to setDisplayRotation, separately from rotationValue, which only goes into
     * the property.
     */
    public final int screenRotation;

    public OrientationPropsWriter(String str, int i, int i2) {
        this.orientation = str;
        this.rotationValue = i;
        this.screenRotation = i2;
    }

    @Override
    public final void run() {
        SystemPropertiesModule.getInstance().setProperty("persist.sys.orientation", this.orientation);
        SystemPropertiesModule.getInstance().setProperty("persist.sys.rotation.einit", String.valueOf(this.rotationValue));
        WindowManagerHolder.getInstance().setDisplayRotation(this.screenRotation);
    }
}
