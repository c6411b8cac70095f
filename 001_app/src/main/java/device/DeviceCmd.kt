package device

import android.os.Build
import app.netcore2.NetCoreManager
import app.shell.ArgParser
import app.shell.BaseCommand
import app.shell.LogSender

/** "device": the device's build and what the device manager knows of it. */
class DeviceCmd(private val manager: NetCoreManager) : BaseCommand("device", "Show device info", "device (no args)") {
    override fun handleCmd(context: LogSender, parser: ArgParser) {
        val sb = StringBuilder()
        sb.append("model: ").append(Build.MODEL)
            .append("\nmanufacturer: ").append(Build.MANUFACTURER)
            .append("\nbrand: ").append(Build.BRAND)
            .append("\ndevice: ").append(Build.DEVICE)
            .append("\nincremental: ").append(Build.VERSION.INCREMENTAL)
            .append("\nsdk: ").append(Build.VERSION.SDK_INT)
            .append("\n3part device: ").append(manager.isThirdPartyDevice())
            .append("\ninited: ").append(manager.isInited())
        context.info(sb.toString())
    }
}
