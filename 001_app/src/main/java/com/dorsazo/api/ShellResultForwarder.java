package com.dorsazo.api;

public final class ShellResultForwarder implements CmdHandler.ResultCallback {
    public final OpenRemoteShell shell;
    public ShellResultForwarder(OpenRemoteShell shell) {
        this.shell = shell;
    }
    @Override
    public final void onResult(String consoleId, String sessionId, boolean failure, String msg, DebugApi.Data extra) {
        // Arguments shift position: consoleId becomes postResult's sessionId, the run's sessionId
        // becomes msg, and the text becomes extraMsg.
        shell.postResult(consoleId,sessionId, failure, msg, extra);
    }
}
