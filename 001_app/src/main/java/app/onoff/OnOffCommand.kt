/*
 * Implements the onoff console command on the shared OnOffManager. With no arguments it prints a
 * status report. Its subcommands edit the "console" source of schedule entries, evaluate the
 * schedule at a chosen time through OnOffResolver, or toggle and persist the fallback flag. Each
 * edit copies the current console entries, changes the copy and passes the whole list back through
 * setConfig, so the manager receives complete replacement lists. appendConfigs formats the
 * per-source listings that both the report and the edit replies print.
 */
package app.onoff

import android.os.SystemClock
import app.media.TimeParser
import app.runtime.AppGlobals
import com.dorsazo.module.shell.CmdInfo
import app.shell.ArgParser
import app.shell.BaseCommand
import app.shell.LogSender
import com.dorsazo.data.OnOffs
import java.util.Calendar
import java.util.TimeZone

// Runs on the main loop, where OnOffManager keeps its lists and tasks (its screen callbacks assert it).
class OnOffCommand : BaseCommand(CmdInfo(
  "onoff",
  "Show device on-off settings & history",
  "onoff <add/remove/clear/test/forceFallback>",
  "add <everyday/every-week/every-month/every-year/fixed> <start> <end> on/off: add onOff for test",
  "remove <idx>: remove test onOff by idx",
  "clear: remove all test onOff",
  "test <fixed-time>: check onOff state at time",
  "forceFallback <true/false>: force use fallback screen on/off impl",
  "time-format: ",
  " everyday: 08:12 or 08:12:34",
  " every-week: 1,08:12 or 1,08:12:34  1-7:monday-sunday",
  " every-month: 1,08:12 or 1,08:12:34  1-31",
  " every-year: 02/01-08:12 or 02/01-08:12:34",
  " fixed: 2022/02/01-08:12 or 2022/02/01-08:12:34",
), AppGlobals.getMainScope()) {
  /**
   * Read once when the command is built, so every call works on that same manager.
   */
  val manager = OnOffManager.defaultConfig.value

  override fun handleCmd(context: LogSender, cmd: ArgParser) {
    if (cmd.args.isEmpty()) {
      val output = StringBuilder()
      val now = System.currentTimeMillis()
      if (!OnOffManager.isSettingsSupported()) {
        output.append("\n====================\n")
        output.append("Disable by settings in charge")
        output.append("\n======================")
      }
      val onOffImpl = manager.onOffImpl
      if (onOffImpl == null) {
        output.append("\n====================\n")
        output.append("Disable by no on-off impl")
        output.append("\n======================")
      } else {
        output.append("\nImpl: ")
        output.append(onOffImpl.type)
        output.append("[")
        output.append(onOffImpl.label())
        output.append("]")
        // This is the flag that forceFallback toggles and persists, so here it marks that the
        // fallback impl is forced.
        if (manager.initialized) {
          output.append("(force-fallback-impl)")
        }
      }
      output.append("\nCurrent configs: ")
      appendConfigs(output, manager.getOnOffList())
      output.append("\nOnOffState: ")
      output.append(manager.schedule)
      output.append("\nCurrent time: ")
      output.append(TimeParser.formatTime(now))
      output.append(" time zone: ${TimeZone.getDefault().id}")
      output.append("\nUptime: ")
      output.append(TimeParser.formatDuration(SystemClock.uptimeMillis()))
      output.append("\nHistory:\n")
      // Each history record prints as time[event], with ": info" added only when info is
      // non-empty.
      manager.records.forEach {
        output.append("  ")
        output.append(TimeParser.formatTime(it.time))
        output.append("[${it.event}]")
        if (it.info.isNotEmpty()) {
          output.append(": ${it.info}")
        }
        output.append("\n")
      }
      context.info(output.toString())
      return
    }
    when (cmd.args[0]) {
      "add"-> {
        // Expects exactly add <mode> <start> <end> <on/off>, e.g. add everyday 08:12 20:00 on; any
        // other count prints help.
        if (cmd.args.size != 5) {
          return postHelp(context)
        }
        // Mode numbers match the ones OnOffGroups splits on: 1 to 4 are periodic and 5 is fixed.
        val mode = when (cmd.args[1]) {
          "everyday" -> 1
          "every-week" -> 2
          "every-month" -> 3
          "every-year" -> 4
          "fixed" -> 5
          else -> return postHelp(context)
        }
        val onOff = try {
          // Any last word other than on makes an off entry. A parse failure is reported with the
          // exception message, and nothing is changed.
          OnOffs.OnOff.parse(mode, cmd.args[2], cmd.args[3], cmd.args[4] == "on")
        } catch (ex: Throwable) {
          context.error(""+ex.message)
          return
        }
        val onOffList = manager.getOnOffList()
        var consoleOnOffs = onOffList.find { it.source == "console" }
        // Copy the existing console entries, append the new one and replace the console source
        // with one combined OnOffs.
        val newConsoleOns = ArrayList<OnOffs.OnOff>()
        consoleOnOffs?.let {
          newConsoleOns.addAll(it.list)
        }
        newConsoleOns.add(onOff)
        val newConsoleOnOffs = OnOffs("console", newConsoleOns)
        manager.setConfig("console", listOf(newConsoleOnOffs))
        val output = StringBuilder()
        output.append("OnOff Config after add: ")
        appendConfigs(output, onOffList)
        context.info("$output")
      }
      "remove" -> {
        if (cmd.args.size != 2) {
          return postHelp(context)
        }
        // The index is a position in the console list as numbered by appendConfigs. Non-numbers
        // are rejected before the list is looked up.
        val idx = cmd.args[1].toIntOrNull()
        if (idx == null) {
          return context.error("Wrong idx: ${cmd.args[1]}")
        }
        val onOffList = manager.getOnOffList()
        val consoleOnOffs = onOffList.find { it.source == "console" }
        // An out-of-range index or a missing console source prints the current listing, so the
        // valid indexes can be seen.
        if (consoleOnOffs == null || idx < 0 || idx >= consoleOnOffs.list.size) {
          context.error("Wrong idx: $idx")
          val output = StringBuilder()
          output.append("Current onOff config: ")
          appendConfigs(output, onOffList)
          return context.info("$output")
        }
        val newConsoleDates = consoleOnOffs.list.toMutableList()
        newConsoleDates.removeAt(idx)
        val newConsoleOnOffs = OnOffs("console", newConsoleDates)
        manager.setConfig("console", listOf(newConsoleOnOffs))
        val output = StringBuilder()
        output.append("OnOff Config after remove: ")
        appendConfigs(output, onOffList)
        context.info("$output")
      }
      "test" -> {
        if (cmd.args.size != 2) {
          return postHelp(context)
        }
        val dateTime = cmd.args[1]
        // The date is parsed first, then the time with offset 11, which in 2022/02/01-08:12 is
        // where 08:12 starts after the 11-character date and dash.
        val resaltTime = Calendar.getInstance().also {
          if (!it.parseDateInto(dateTime)) {
            return context.error("Wrong test time: $dateTime")
          }
          if (!it.parseTimeInto(11, dateTime)) {
            return context.error("Wrong test time: $dateTime")
          }
        }.timeInMillis

        // Evaluates the manager's groups with explainReason set, so the printed result carries the
        // same reason text and look-ahead switch time the resolver gives with explanation.
        val onOffList = manager.groups
        val result = OnOffResolver.resolve(onOffList, resaltTime, true)
        context.info("$result")
      }
      "clear" -> {
        val onOffList = manager.getOnOffList()
        val consoleOnOffs = onOffList.find { it.source == "console" }
        if (consoleOnOffs == null) {
          context.info("No console config!")
          return
        }
        // An empty list removes every console entry. Without a console source, the command stops
        // and changes nothing.
        manager.setConfig("console", emptyList())
        val output = StringBuilder()
        output.append("OnOff Config after clear: ")
        appendConfigs(output, onOffList)
        context.info("$output")
      }
      "forceFallback" -> {
        if (cmd.args.size != 2) {
          return postHelp(context)
        }
        // Anything other than the exact word true turns forcing off.
        val newForceFallback = cmd.args[1] == "true"
        // The flag is stored, persisted under onoff_force_fallback and applied only when it
        // changes. The success message is printed either way.
        if (manager.initialized != newForceFallback) {
          manager.initialized = newForceFallback
          val newForceState = newForceFallback.toString()
          manager.store.putString("onoff_force_fallback", newForceState)
          manager.updateFallback(newForceFallback)
        }
        val output = StringBuilder()
        output.append("Setup force fallback impl succeed!\n")
        output.append("New impl:")
        val onOffImpl = manager.onOffImpl
        // If onOffImpl is null, the line shows null for both type and label.
        output.append(onOffImpl?.type)
        output.append("[")
        output.append(onOffImpl?.label())
        output.append("]")
        if (manager.initialized) {
          output.append("(force-fallback-impl)")
        }
        context.info(output.toString())
      }
      else -> postHelp(context)
    }
  }

  companion object {
    /**
     * Numbers entries from 0 and restarts the count whenever the source differs from the previous
     * entry. The numbers under console: are therefore the indexes remove accepts for the first
     * console entry.
     */
    fun appendConfigs(output: StringBuilder, list: ArrayList<OnOffs>) {
      if (list.isEmpty()) {
        output.append("Empty")
        return
      }
      output.append("\n")
      var curSource = ""
      var idx = 0
      list.forEach {
        if (curSource != it.source) {
          output.append(" ").append(it.source).append(":\n")
          curSource = it.source
          idx = 0
        }
        it.list.forEach { date ->
          output.append(" ").append(" ").append(idx++)
            .append("|").append(date).append("\n")
        }
      }
    }
  }
}
