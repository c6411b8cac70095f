package wifi;

/**
 * Names of the key management bits of a wifi configuration, by bit index
 * (android.net.wifi.WifiConfiguration.KeyMgmt).
 */
public final class WifiKeyMgmtNames {
    private WifiKeyMgmtNames() {
    }

    public static final String[] strings = {
            "NONE", "WPA_PSK", "WPA_EAP", "IEEE8021X", "WPA2_PSK", "OSEN", "FT_PSK", "FT_EAP",
            "SAE", "OWE", "SUITE_B_192", "WPA_PSK_SHA256", "WPA_EAP_SHA256", "WAPI_PSK", "WAPI_CERT",
            "FILS_SHA256", "FILS_SHA384", "DPP"
    };
}
