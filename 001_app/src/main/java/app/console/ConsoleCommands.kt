package app.console

import app.command.CommandRegistry
import app.job.MessageLoop
import app.shell.StackCommand

/**
 * The console's own commands (network tools, package install/info, upload, stack, display order,
 * LAN console) join the "earl" domain, where their own hints address them (earl:eth-config). Commands that wait on the network (nc, multicast) get a loop
 * each, so one waiting can't hold the others; the rest share the "console" loop.
 */
object ConsoleCommands {
    @JvmStatic
    fun register() {
        val earl = CommandRegistry.group("earl")
        val loop = MessageLoop.create("console")
        earl.addCmd(ConsoleCommand())
        earl.addCmd(DnsCmd(DnsCmd.INFO, null))
        earl.addCmd(NetcatCommand(NetcatCommand.INFO, MessageLoop.create("console-nc")))
        earl.addCmd(MulticastCommand(MulticastCommand.INFO, MessageLoop.create("console-multicast")))
        earl.addCmd(NetStatsCommand())
        earl.addCmd(EthConfigCmd())
        earl.addCmd(WifiConfigCmdHandler())
        earl.addCmd(PackageInfoCmd(PackageInfoCmd.infoCmdInfo, loop))
        earl.addCmd(PackageInstallCmd(PackageInstallCmd.installCmdInfo, loop))
        earl.addCmd(UploadCmd(UploadCmd.INFO, null))
        earl.addCmd(StackCommand(StackCommand.info, loop))
        earl.addCmd(DisplayOrderCmd(DisplayOrderCmd.INFO, loop))
    }
}
