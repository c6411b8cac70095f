/*
 * Single-method callback that runs a command for a ShellHandler and returns its string result.
 */
package app.shell.ipc;

public interface ShellCommandRunner
{
	String execute(ShellHandler handler_id, String detached, String id_tmpdir, String detachedStackTrace, String[] arguments);
}
