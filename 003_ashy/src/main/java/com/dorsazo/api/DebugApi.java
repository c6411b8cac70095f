/*
 * Contract of a debug service: binding a shell, registering string-level command handlers, posting
 * results with optional file data, returning getArtDump text and evaluating expressions.
 * DebugApiDefaults gives inert versions of these methods.
 */
package com.dorsazo.api;

import android.os.ParcelFileDescriptor;

import app.expr.ExpressionException;

public interface DebugApi extends OpenApi {
    int API_VERSION = 1;

    void bindShell();
    boolean registerCmdHandler(ICmdHandler handler);

    /**
     * Carries either text or an open file descriptor with its name and size. RunContext builds
     * these with text null and a read-only descriptor, which the receiver must close.
     */
    public static class Data {
        public final boolean isError;
        public final String text;
        public final ParcelFileDescriptor pfd;
        public final String pfdName; // pfd file name
        public final String pfdSize; // pfd file size
        public Data(boolean isError, String text, ParcelFileDescriptor pfd,
                    String pfdName, String pfdSize) {
            this.isError = isError;
            this.text = text;
            this.pfd = pfd;
            this.pfdName = pfdName;
            this.pfdSize = pfdSize;
        }

    }

    public static class CmdInfo {
        public final String cmd;
        public final String desc;
        /**
         * Holds the varargs array as passed; it is null only when a caller passes null explicitly,
         * a case CmdHandler.getHelp handles.
         */
        public final String[] help;

        public CmdInfo(String cmd, String desc, String... paramsHelp) {
            this.cmd = cmd;
            this.desc = desc;
            this.help = paramsHelp;
        }
    }

    interface ICmdHandler {
        CmdInfo getInfo();
        void handleCmd(String consoleId, String cmd, String[] params);
    }

    boolean postCmdResult(String consoleId, String cmd, Data data);

    String getArtDump();

    boolean executePresetObject(String objName, Object obj);

    Object executeRun(String expression) throws ExpressionException ;
}
