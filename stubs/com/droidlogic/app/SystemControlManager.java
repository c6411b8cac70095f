package com.droidlogic.app;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Amlogic's (droidlogic) SystemControlManager, the picture-quality service of T963
 * boards. Only the members this server calls. Off a real board the values are kept in memory: what
 * is set reads back, starting from the panel defaults (50, backlight 100).
 */
public class SystemControlManager {
    /** Input sources, in the order GetCurrentSourceInfo()[0] indexes them. */
    public enum SourceInput { TV, AV1, AV2, YPBPR1, YPBPR2, HDMI1, HDMI2, HDMI3, HDMI4, VGA, MPEG, DTV, SVIDEO, IPTV, DUMMY, SPDIF, ADTV, AUX, ARC }

    /** Transfer (3D) formats, in the order GetCurrentSourceInfo()[2] indexes them. */
    public enum TvinTransFmt { TVIN_TFMT_2D, TVIN_TFMT_3D_LRH_OLOR, TVIN_TFMT_3D_TB, TVIN_TFMT_3D_FP, TVIN_TFMT_3D_MAX }

    /** Colour temperatures, in the order GetColorTemperature() indexes them. */
    public enum ColorTemp { STANDARD, WARM, COLD, USER, MAX }

    /** Signal formats; a is the code GetCurrentSourceInfo()[1] reports. */
    public enum TvinSigFmt {
        TVIN_SIG_FMT_NULL(0), TVIN_SIG_FMT_HDMI_1920X1080P_60HZ(0x410), TVIN_SIG_FMT_HDMI_3840_2160_00HZ(0x442),
        TVIN_SIG_FMT_CVBS_NTSC_M(0x601), TVIN_SIG_FMT_CVBS_PAL_I(0x603), TVIN_SIG_FMT_MAX(0xfff);

        public final int a;

        TvinSigFmt(int a) {
            this.a = a;
        }
    }

    private static SystemControlManager instance;
    private final Map<String, Integer> values = new HashMap<>();
    private final Map<String, String> unifyKeys = new HashMap<>();

    public static synchronized SystemControlManager getInstance() {
        if (instance == null) instance = new SystemControlManager();
        return instance;
    }

    private synchronized int get(String key, int def) {
        Integer v = values.get(key);
        return v != null ? v : def;
    }

    private synchronized int set(String key, int v) {
        values.put(key, v);
        return 0;
    }

    public int[] GetCurrentSourceInfo() {
        return new int[] {SourceInput.HDMI1.ordinal(), TvinSigFmt.TVIN_SIG_FMT_HDMI_1920X1080P_60HZ.a, TvinTransFmt.TVIN_TFMT_2D.ordinal()};
    }

    public int GetColorTemperature() { return get("colortemp", ColorTemp.STANDARD.ordinal()); }
    public int GetBacklight() { return get("backlight", 100); }
    public int SetBacklight(int v, int save) { return set("backlight", v); }
    public int GetBrightness() { return get("brightness", 50); }
    public int SetBrightness(int v, int save) { return set("brightness", v); }
    public int GetContrast() { return get("contrast", 50); }
    public int SetContrast(int v, int save) { return set("contrast", v); }
    public int GetHue() { return get("hue", 50); }
    public int SetHue(int v, int save) { return set("hue", v); }
    public int GetSaturation() { return get("saturation", 50); }
    public int SetSaturation(int v, int save) { return set("saturation", v); }
    public int GetSharpness() { return get("sharpness", 50); }
    public int SetSharpness(int v, int isEnable, int save) { return set("sharpness", v); }

    public synchronized String readUnifyKey(String key) {
        return unifyKeys.get(key);
    }

    private static String wb(String c, SourceInput s, TvinSigFmt f, TvinTransFmt t, ColorTemp ct) {
        return "wb-" + c + "-" + s + "-" + f + "-" + t + "-" + ct;
    }

    public int FactoryWhiteBalanceGetRedGain(SourceInput s, TvinSigFmt f, TvinTransFmt t, ColorTemp ct) { return get(wb("r", s, f, t, ct), 1024); }
    public int FactoryWhiteBalanceGetGreenGain(SourceInput s, TvinSigFmt f, TvinTransFmt t, ColorTemp ct) { return get(wb("g", s, f, t, ct), 1024); }
    public int FactoryWhiteBalanceGetBlueGain(SourceInput s, TvinSigFmt f, TvinTransFmt t, ColorTemp ct) { return get(wb("b", s, f, t, ct), 1024); }
    public int FactoryWhiteBalanceSetRedGain(SourceInput s, TvinSigFmt f, TvinTransFmt t, ColorTemp ct, int v) { return set(wb("r", s, f, t, ct), v); }
    public int FactoryWhiteBalanceSetGreenGain(SourceInput s, TvinSigFmt f, TvinTransFmt t, ColorTemp ct, int v) { return set(wb("g", s, f, t, ct), v); }
    public int FactoryWhiteBalanceSetBlueGain(SourceInput s, TvinSigFmt f, TvinTransFmt t, ColorTemp ct, int v) { return set(wb("b", s, f, t, ct), v); }
}
