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
}
