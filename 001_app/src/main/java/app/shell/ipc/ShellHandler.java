package app.shell.ipc;

import com.dorsazo.module.shell.CmdInfo;
import com.dorsazo.module.shell.ShellData;

public abstract interface ShellHandler
{
    String getInfo();
    /**
     * Takes the same arguments, in the same order, as ShellModule.startModule.
     */
    void handleModule(String id, String type, boolean detached, String tmpdir, ShellData initData);
    void handleCommand(ShellCommandRunner runner, String command, CmdInfo info);

    /**
     * The remote side of domain went away; its commands are no longer reachable through runner.
     */
    void onClosed(ShellCommandRunner runner, String domain, String reason);

    /**
     * A remote app adds one command to domain; the same as handleCommand.
     */
    default void registerCmd(ShellCommandRunner runner, String domain, CmdInfo info) {
        handleCommand(runner, domain, info);
    }

    /**
     * Runs cmd with args for the console consoleId where this handler serves a domain (a remote
     * app's); returns its answer, or null where nothing runs commands.
     */
    default String onCommand(String consoleId, String cmd, String[] args) throws android.os.RemoteException {
        return null;
    }
}
