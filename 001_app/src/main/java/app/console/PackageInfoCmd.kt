/*
 * Implements a shell command that prints package details from the system package manager. The
 * single argument all lists every installed package; otherwise each argument is looked up by name,
 * and names that are not found are noted in the output. All output is gathered into one text block
 * and sent once through the caller's log sender.
 */
package app.console

import android.content.pm.PackageManager
import app.job.MessageLoop
import app.runtime.AppGlobals
import app.shell.ArgParser
import app.shell.BaseCommand
import app.shell.LogSender
import com.dorsazo.module.shell.CmdInfo
import monitor.SystemApiImpl

class PackageInfoCmd(info: CmdInfo, loop: MessageLoop) : BaseCommand(info, loop) {
    override fun handleCmd(context: LogSender, parser: ArgParser) {
        val packages = parser.positional
        // With no arguments, only the help text is posted and nothing is queried.
        if (packages.size == 0) {
            postHelp(context)
            return
        }

        val message = StringBuilder()
        val pm = AppGlobals.getAppContext().packageManager

        // all acts as the keyword only when it is the sole argument; alongside other names it is
        // looked up as an ordinary package name.
        if (packages.size == 1 && packages[0] == "all") {
            message.append("Getting all package infos...\n")
            for (packageInfo in pm.getInstalledPackages(0)) {
                SystemApiImpl.appendPackageInfo(message, packageInfo)
                message.append('\n')
            }
            context.info(message.toString())
            return
        }

        message.append("Getting package infos for:")
        message.append(packages)
        message.append("\n")

        for (packageName in packages) {
            try {
                SystemApiImpl.appendPackageInfo(message, pm.getPackageInfo(packageName!!, 0))
                message.append('\n')
            } catch (e: PackageManager.NameNotFoundException) {
                message.append(packageName)
                message.append(" not exist!\n")
            }
        }
        context.info(message.toString())
    }

    companion object {
        @JvmField
        val infoCmdInfo: CmdInfo = CmdInfo(
            "pm-info", "Get package info.", arrayOf(
                "pm-info <all/pkg-names>",
                "all: For all installed pkgs",
                "pkg-names: For package by names"
            )
        )
    }
}
