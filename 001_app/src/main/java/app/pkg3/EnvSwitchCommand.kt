/*
 * Shell command that switches the device env. With zero or several positional arguments, it only
 * prints the env names from the cached EnvInfo. With exactly one, it compares it with the current
 * env. If they differ, it posts a SwitchEnvTask to the main scope, so EnvSwitchManager.switchEnv
 * runs there rather than on the command's thread.
 */
package app.pkg3

import com.dorsazo.data.EnvInfo
import app.shell.ArgParser
import app.shell.BaseCommand
import app.shell.LogSender
import app.binding.ParcelDecoder
import app.runtime.AppGlobals
import app.job.FunctionTask

class EnvSwitchCommand(
    @JvmField val manager: EnvSwitchManager,
    names: Array<String>,
) : BaseCommand("env-switch", "Switch current device env", names) {
    override fun handleCmd(context: LogSender, parser: ArgParser) {
        val targets = parser.positional
        if (targets.size != 1) {
            val info = ParcelDecoder.getNetCoreManager().envCache.await(0L) as EnvInfo?
            if (info == null) {
                context.error("No env found!")
                return
            }
            val list = info.envList
            context.info("Support envs:\n${list.joinToString("\n") { it.nameEn }}")
            return
        }

        // A null argument ends the command without output.
        val targetEnv = targets[0] ?: return
        val currentName = ParcelDecoder.getNetCoreManager().currentEnv().nameEn
        // An equal name posts nothing, so a running switch to that env is not restarted.
        if (currentName == targetEnv) {
            context.info("Same env:$targetEnv")
            return
        }

        val msg = "Switch env: $currentName -> $targetEnv"
        if (ParcelDecoder.hasLogger()) {
            ParcelDecoder.logWarning("EnvSwitch", null, msg, null)
        }
        context.info("Switch env: $currentName -> $targetEnv")
        AppGlobals.getMainScope()
            .post(FunctionTask(SwitchEnvTask(manager, targetEnv, 1)))
    }
}
