package hal;

import android.os.IHwBinder;
import android.os.RemoteException;

import jalbevia.JalbeViaHolder;

/**
 * Stand-in for the proxy of the vendor system-control HIDL service (droidlogic/jalbevia
 * ISystemControl), which exists only on the real boxes. remote is the service's hardware binder;
 * every call fails with RemoteException as it does on a device without the service, and callers
 * report their plain failure value.
 */
public final class ControlStub implements RemoteHandle {
    public IHwBinder remote;

    private static RemoteException unavailable() {
        return new RemoteException("vendor system control service is not available");
    }

    public int getBacklight() throws RemoteException {
        throw unavailable();
    }

    public int getColorTemperature() throws RemoteException {
        throw unavailable();
    }

    public int getBrightness() throws RemoteException {
        throw unavailable();
    }

    public int getContrast() throws RemoteException {
        throw unavailable();
    }

    public int getHue() throws RemoteException {
        throw unavailable();
    }

    public int getSaturation() throws RemoteException {
        throw unavailable();
    }

    public int getSharpness() throws RemoteException {
        throw unavailable();
    }

    public int setBacklight(int value) throws RemoteException {
        throw unavailable();
    }

    public int setBrightness(int value) throws RemoteException {
        throw unavailable();
    }

    public int setContrast(int value) throws RemoteException {
        throw unavailable();
    }

    public int setHue(int value) throws RemoteException {
        throw unavailable();
    }

    public int setSaturation(int value) throws RemoteException {
        throw unavailable();
    }

    public int setSharpness(int value) throws RemoteException {
        throw unavailable();
    }

    public int factoryWhiteBalanceGetRedGain(int source, int signalFormat, int format, int colorTemp) throws RemoteException {
        throw unavailable();
    }

    public int factoryWhiteBalanceSetRedGain(int source, int signalFormat, int format, int colorTemp, int value) throws RemoteException {
        throw unavailable();
    }

    public int factoryWhiteBalanceGetGreenGain(int source, int signalFormat, int format, int colorTemp) throws RemoteException {
        throw unavailable();
    }

    public int factoryWhiteBalanceSetGreenGain(int source, int signalFormat, int format, int colorTemp, int value) throws RemoteException {
        throw unavailable();
    }

    public int factoryWhiteBalanceGetBlueGain(int source, int signalFormat, int format, int colorTemp) throws RemoteException {
        throw unavailable();
    }

    public int factoryWhiteBalanceSetBlueGain(int source, int signalFormat, int format, int colorTemp, int value) throws RemoteException {
        throw unavailable();
    }

    public void getCurrentSourceInfo(JalbeViaHolder callback) throws RemoteException {
        throw unavailable();
    }

    public void readUnifyKey(String key, JalbeViaHolder callback) throws RemoteException {
        throw unavailable();
    }

    public void getBootenv(String key, JalbeViaHolder callback) throws RemoteException {
        throw unavailable();
    }

    public void setLedPowerCtrl(int gpio, int value) throws RemoteException {
        throw unavailable();
    }

    public void applyBootenv() throws RemoteException {
        throw unavailable();
    }

    @Override
    public IHwBinder asBinder() {
        return remote;
    }
}
