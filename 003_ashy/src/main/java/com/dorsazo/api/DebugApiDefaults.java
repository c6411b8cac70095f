/*
 * Static inert fallbacks for DebugApi: bindShell does nothing, object and string results are null,
 * and boolean results are false. None of them reads its api argument.
 */
package com.dorsazo.api;

public abstract class DebugApiDefaults {

    public static void bindShell(DebugApi api) {

    }

    public static Object executeRun(DebugApi api, String expression) {
        return null;
    }

    public static String getArtDump(DebugApi api) {
        return null;
    }

    public static boolean executePresetObject(DebugApi api, String objName, Object obj) {
        return false;
    }

    public static boolean postCmdResult(DebugApi api, String consoleId, String cmd, DebugApi.Data data) {
        return false;
    }

    public static boolean registerCmdHandler(DebugApi api, DebugApi.ICmdHandler handler) {
        return false;
    }
}
