/*
 * Singleton that tracks whether a fixed companion package is installed, has exactly one signature
 * equal to expectedSignature, and can supply its resources. The static block creates the instance,
 * registers it with PackageMonitor wrapped in an IndexedValue, then builds the expected signature.
 * refresh, which also runs for the string-taking whitelist callback, records the package's
 * lastUpdateTime or -2 and resets entries and stubNames.
 */
package app.verify;

import app.util.StringFormat;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import ashy.earl.common.util.SnapshotIterator;
import ashy.earl.common.util.ListenerList;
import app.pkg2.PackageMonitor;

import app.runtime.AppGlobals;

import java.util.HashMap;
import java.util.HashSet;

public final class PackageVerifier implements app.whitelist.WhitelistEntry {
    public static final PackageVerifier instance;
    public static final Signature expectedSignature;
    // -1 before the first refresh, -2 when the custom package is missing or not trusted
    public long lastUpdateTime = -1;
    /**
     * Cleared at the start of every refresh.
     */
    public HashMap entries = new HashMap();
    /**
     * After each refresh this holds exactly one fixed name.
     */
    public HashSet stubNames = new HashSet();
    public ListenerList pending = new ListenerList();
    
    @Override
    public void refresh(String reason) {
        refresh();
    }

    public void refresh() {
        entries.clear();
        stubNames.clear();
        stubNames.add("sample.dev.stub.check");
        
        // Read before lastUpdateTime is overwritten: false only on the first refresh, while the
        // field still holds -1.
        boolean updated = this.lastUpdateTime != -1;
        
        PackageManager pm = AppGlobals.getAppContext().getPackageManager();
        
        PackageInfo pi;
        try {
            pi = pm.getPackageInfo("com.dorsazo.custom", PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            pi = null;
        }
        
        // A missing package, absent signatures, more than one signer or a signature not equal to
        // expectedSignature each mark the package untrusted with -2.
        if (pi == null
                || pi.signatures == null
                || pi.signatures.length != 1
                || !pi.signatures[0].equals(expectedSignature)) {
            lastUpdateTime = -2;
        } else {
            lastUpdateTime = pi.lastUpdateTime;
            
            // Creating a package context with no flags and fetching its resources confirms the
            // package can be loaded; a NameNotFoundException here also yields -2.
            try {
                AppGlobals
                        .getAppContext().createPackageContext("com.dorsazo.custom", 0)
                        .getResources();
            } catch (PackageManager.NameNotFoundException e) {
                lastUpdateTime = -2;
            }
        }

        // Pending listeners are examined only on refreshes after the first.
        if (updated) {
            SnapshotIterator it = StringFormat.iterate(pending, pending);
            // Any registered entry fails the cast to the listener type
            if (it.hasNext()) {
                it.next().getClass();
                throw new ClassCastException();
            }
        }
    }
    
    static {
        // The instance is assigned before registering, so the IndexedValue holds a non-null
        // reference.
        instance = new PackageVerifier();
        PackageMonitor.getInstance(AppGlobals.getAppContext()).addListener(new IndexedValue(0, PackageVerifier.instance));
        // Built from a hex string; refresh compares the package's single signature with it through
        // Signature.equals.
        expectedSignature = new Signature(
                "308202c5308201ada003020102020443db4709300d06092a864886f70d01010b050030133111300f06035504031308417368794561726c301e170d3133303730313131343832315a170d3433303632343131343832315a30133111300f06035504031308417368794561726c30820122300d06092a864886f70d01010105000382010f003082010a0282010100a77c543657afb5ca9cf9e9196c0713e64ce1eb543741006aaf903015afd6cb2c57b6bef911fd6f1650868857c0d3bbd392dd996f59d7df0ac36f70b66a3694b4a41200a9806b28effd13dae536b0de2de35187b87637035adb5d4c5c6c2b01992db0ef51b6e505729c4ce956a6085c7fcfc943beec03909c87bbcd14b166e31c3164592f888d3540de3f294beb6b9b9e5f7ed6f2837cba1d3276dab94eb993e15baef8fd3891f260b22a7165be8538e5e6433ee2c46310901b4dfeeffed70f4d338b27b9d3dc2d1dd3664960ac716d0ec7655062a361f1d1118ea7b4ac8ec09fcab17ae7a7b0a57904ebeeeda7ca393176e7dc60d8027bbdcf3833644ef41fc70203010001a321301f301d0603551d0e04160414abccf01721577f9d6b4ebf278281dbb268f96a7d300d06092a864886f70d01010b0500038201010029e02678748d5c4d9acccbe6adf5e6db0d7e491d78aa50945319f6621d9b05f53883c677c195fb851ec6962e1bdc818882ca2b29171e2567499184c7e9eee8531013f17aa9def74107f983816802907f7f043f925802966f92dda5bd75d766ca62069ebf8de62d8999cca7f6801670b00457aec344bc617092012e74b62e714e6c8ecb78a62626687e4829c451a40ab6ae8008d375b08567b56488b927ee661c2b629a402efafd41513614d4b2f75a9a66e3fdcc7bc097b686d2247cf32ba9e9efa9e70be81acbd93289616660cab6e36e1eac528bd0f89c6524cf23bc9a60243e3b5e7cd6531523684eafe7f981f6b42378959d1e15d53de44dad0428d84ab0");
    }
    
    public PackageVerifier() {}

}
