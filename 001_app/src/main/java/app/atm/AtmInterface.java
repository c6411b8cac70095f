package app.atm;

import android.os.IInterface;

/**
 * The YUM ATM app's remote service ("com.yum.atm.IAtmInterface"); the calls live on the proxy.
 */
public interface AtmInterface extends IInterface {
    String DESCRIPTOR = "com.yum.atm.IAtmInterface";
}
