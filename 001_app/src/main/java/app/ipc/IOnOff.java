/*
 * Binder interface for a remote switch that can be queried, turned on or off, or toggled.
 */
package app.ipc;

import android.os.IInterface;

public interface IOnOff
extends IInterface {
    public boolean isEnabled();

    public void turnOff();

    public void turnOn();

    public void toggle();

}
