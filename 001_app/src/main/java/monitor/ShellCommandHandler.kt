/*
 * Shell command whose behaviour is picked by mode, fixed at construction; the CmdInfo constructor
 * always uses mode 1. Mode 0 takes one argument, "test" or "clearMacError", to trigger or clear
 * the MAC change error. Mode 1 uninstalls the named package after checking it exists. Any other
 * mode prints the device property record, loading the config first when needed.
 */
package monitor

import adb.HomeResolver
import adb.SettingsModule
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import app.binding.ParcelDecoder
import app.core.ServerState
import app.device.DeviceConfig
import app.job.MessageLoop
import app.runtime.AppGlobals
import app.shell.ArgParser
import app.shell.BaseCommand
import app.shell.LogSender
import com.dorsazo.module.shell.CmdInfo
import sorting.ActionBuilder

class ShellCommandHandler : BaseCommand {
    private val mode: Int

    constructor(info: CmdInfo, key: MessageLoop) : super(info, key) {
        this.mode = 1
    }

    constructor(name: String, description: String, usages: Array<String>, mode: Int) : super(name, description, usages) {
        this.mode = mode
    }

    override fun handleCmd(context: LogSender, parser: ArgParser) {
        when(mode){
            0->{
                val positionalArgs = parser.positional
                // Anything other than exactly one positional argument prints help.
                if (positionalArgs.size != 1){
                    postHelp(context)
                }else {
                    // Any other argument is silently ignored because this when has no else branch.
                    when(positionalArgs[0]) {
                        "test" -> {
                            // Versions divisible by 100 count as release, e.g. 1200 is refused and
                            // 1201 is allowed.
                            if (ServerState.serverVersion % 100 == 0) {
                                context.error("error test not allow in release version!")
                            } else {
                                context.info("mock mac change error")
                                (MacChangeErrorModule.defaultSpec.value as MacChangeErrorModule).showMacChangeError()
                            }
                        }
                        "clearMacError" -> {
                            context.info("clear mac error")
                            // 确保MacChecker已初始化
                            MacChangeErrorModule.defaultSpec.value
                            SettingsModule.getInstance().deleteSetting("dorsazo_mac")
                            // Clears the stored setting and the whole store, then kills this
                            // process so the next start begins without them.
                            ActionBuilder.createStore().clearAll()
                            Process.killProcess(Process.myPid())
                        }
                    }
                }
            }
            1->{
                val positionalArgs = parser.positional
                if (positionalArgs.size != 1){
                    postHelp(context)
                } else {
                    // A null argument does nothing.
                    positionalArgs[0]?.let { pkg ->
                        val pm = AppGlobals.getAppContext().packageManager
                        try {
                            // Throws NameNotFoundException when the package is not installed,
                            // which ends the command with an error before any uninstall is
                            // attempted.
                            pm.getPackageInfo(pkg, 0)
                        } catch (e: PackageManager.NameNotFoundException) {
                            context.error("Package [$pkg] not found")
                            return
                        }
                        // The uninstall result is reported back to this shell context through the
                        // UninstallObserver stub.
                        HomeResolver.getInstance().deletePackage(
                            pkg,
                            UninstallObserver(pkg, context).stub,
                            0,
                            ParcelDecoder.getUserId()
                        )
                    }
                }
            }
            else->{
                val config = DeviceConfig.instance
                // -1 marks a config that was never loaded, so load runs only on first use.
                if (config.loadedAt == -1L) {
                    config.load()
                }
                val prop = config.prop
                if (prop == null) {
                    context.error("no prop for this device: " + Build.MODEL)
                } else {
                    context.info("""device: ${prop.device}
brand:${prop.brand}
model:${prop.model}
manufacturer:${prop.manufacturer}
name:${prop.name}
mediaCodecVideoCount:${prop.propMediaCodecVideoCount}
mediaPlayerVideoCount:${prop.propMediaPlayerVideoCount}
supportRotate:${prop.propSupportRotate}
useTextureForVideo:${prop.propUseTextureForVideo}""")
                }

            }
        }
    }
}
