/*
 * Implements a shell command whose "checkDisplay" subcommand checks the display order stored in
 * the sys.display.order property against the display ids reported by the display manager and by
 * SurfaceFlinger. It splits the property into named entries, asks the surface control module over
 * binder for the display manager's id list, then parses SurfaceFlinger's output to give each entry
 * a physical id by index. It then walks the display manager's ids in order, looks up each entry's
 * name to build a proposed order string, and reports whether that string equals the property. All
 * results go to the LogSender as info or error messages.
 */
package app.console

import android.os.Parcel
import android.os.RemoteException
import android.os.SystemProperties
import adb.ServiceManagerModule
import adb.ServiceProxy
import adb.SurfaceControlModule
import app.job.MessageLoop
import app.screen3.ScreenManager
import app.shell.ArgParser
import app.shell.BaseCommand
import app.shell.LogSender
import com.dorsazo.module.shell.CmdInfo
import ipc.ISurfaceControlModule
import ipc.SurfaceControlModuleProxy
import java.util.Arrays
import sorting.KeyComparator

class DisplayOrderCmd(info: CmdInfo, messageLoop: MessageLoop) : BaseCommand(info, messageLoop) {

    override fun handleCmd(context: LogSender, args: ArgParser) {
        val posArgs = args.positional
        if (posArgs.isEmpty()) {
            postHelp(context)
            return
        }

        when (posArgs.first()) {
            "checkDisplay" -> {
                val displayOrderProp = SystemProperties.get("sys.display.order")
                val sb = StringBuilder()
                sb.append("display order: ").append(displayOrderProp).appendLine()

                val displayIds = ArrayList<FileEntry>()

                // The `!!` throws if the property read returns null. Blank or whitespace-only
                // entries are skipped, so "a,,b" yields two entries, and names are kept untrimmed.
                displayOrderProp!!.split(",").forEach { entry ->
                    if (entry.trim().isEmpty()) {
                        return@forEach
                    }
                    val fileEntry = FileEntry().apply {
                        this.name = entry
                    }
                    displayIds.add(fileEntry)
                }

                var displayIdsFromWM: LongArray? = null

                val module = SurfaceControlModule.getInstance().binder as ISurfaceControlModule?
                if (module != null && ServiceProxy.isVersionAtLeast(132)) {
                    try {
                        // Raw binder call (transaction 11) returning the display ids known to the display manager
                        val proxy = module as SurfaceControlModuleProxy
                        val data = Parcel.obtain()
                        val reply = Parcel.obtain()
                        try {
                            data.writeInterfaceToken("ashy.earl.valberen.module.ISurfaceControlModule")
                            proxy.mRemote.transact(11, data, reply, 0)
                            // readException rethrows a remote-side failure before the array is
                            // read, and the finally block recycles both parcels even when transact
                            // throws.
                            reply.readException()
                            displayIdsFromWM = reply.createLongArray()
                        } finally {
                            reply.recycle()
                            data.recycle()
                        }
                    } catch (e: RemoteException) {
                        displayIdsFromWM = null
                    }
                }

                sb.append("display ids from display manager: ").append(Arrays.toString(displayIdsFromWM)).appendLine()

                sb.appendLine("display ids from surfaceflinger:")
                val output = ServiceManagerModule.getInstance().readOutput(arrayOf("--display-id"), "SurfaceFlinger")
                sb.append(output).appendLine()

                // Each line carries the physical display id in column 1 and the display index before ")" in column 4
                for (line in output.orEmpty().split("\n")) {
                    if (line.trim().isEmpty()) {
                        continue
                    }

                    val sp = line.split(" ")
                    // A line is split on single spaces, so a line whose fifth token is "2)" gives
                    // index 2, and its second token is taken as that display's id.
                    val idx = sp[4].split(")")[0].toInt()
                    // Parsing stops at the first index that has no matching property entry.
                    if (idx >= displayIds.size) {
                        break
                    }

                    // The size field is used to hold the SurfaceFlinger id, and entries that no
                    // line reaches keep their default value.
                    displayIds[idx].size = sp[1].toLong()
                }

                context.info(sb.toString())

                if (displayIdsFromWM == null || displayIds.size != displayIdsFromWM.size) {
                    context.error("Display ids not match")
                    return
                }

                val sb2 = StringBuilder()

                // The order follows the display manager's sequence: for ids [7, 5], with entry "x"
                // holding 5 and entry "y" holding 7, the result is "y,x,".
                displayIdsFromWM.forEach { id ->
                    val o = displayIds.firstOrNull { it.size == id }
                    if (o == null) {
                        context.error("Can't find display id $id")
                        // This return leaves handleCmd entirely, not just the lambda, so nothing
                        // after the loop runs.
                        return
                    }

                    sb2.append(o.name).append(",")
                }

                val displayOrder = sb2.toString()
                if (displayOrder == displayOrderProp) {
                    context.info("Display order matched")
                } else {
                    context.error("Display order not matched, change with:\n  earl:shell setprop persist.sys.display_order $displayOrder")
                }

                // Without screen info, the command ends after the order report.
                val screenInfo = ScreenManager.getInstance().screenInfo ?: return

                val items = ArrayList<DisplayItem>()
                // Display 0 is added first, followed by one item per sub-screen displayNum.
                items.add(DisplayItem(0))

                screenInfo.subScreenInfos.forEach { info ->
                    val id = info.id
                    items.add(DisplayItem(info.displayNum))
                }

                items.sortWith(KeyComparator(15))
            }
            else -> {
                postHelp(context)
            }
        }
    }

    companion object {
        /**
         * Supplies the command name, its description and the help line for checkDisplay.
         */
        @JvmField
        val INFO = CmdInfo(
            "tmpConfig",
            "temp config",
            arrayOf("checkDisplay: check display order"),
        )
    }
}
