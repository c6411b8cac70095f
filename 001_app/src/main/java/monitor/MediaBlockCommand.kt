/*
 * Implements the "media-block" shell command on top of MediaBlockMonitor. The single argument
 * "dump" zips the monitor's log and screenshot into media-block.zip and sends that archive back
 * through the LogSender. Any other arguments print the state text and the stored block history.
 */
package monitor

import app.pkg2.AppUtils
import app.network2.NetworkHelper
import app.runtime.AppGlobals
import app.shell.ArgParser
import app.shell.BaseCommand
import app.shell.FileUploadUtils
import app.shell.LogSender
import com.dorsazo.module.shell.ShellData
import java.io.File

class MediaBlockCommand(val manager: MediaBlockMonitor, args: Array<out String>) : BaseCommand("media-block", "Show MediaServer block record", args) {

  override fun handleCmd(context: LogSender, parser: ArgParser) {
    val params: List<String> = parser.positional
		// Only exactly one "dump" argument takes this branch, so "dump x" or no arguments fall
		// through to the text report.
		if (params.size == 1 && params[0] == "dump") {
			context.info("Collecting logs...")
			val outfile = File(AppGlobals.appContext.getFilesDir(), "media-block.zip")
			try {
				FileUploadUtils.zipFiles(outfile, FileUploadUtils.NO_OP_LISTENER, manager.logFile, manager.screenshotFile)
			} catch (e: Throwable) {
				context.error("zip failed: $e")
				return
			}
			// A zip call that returns normally can still leave no file or an empty one, for
			// example when neither source file exists yet.
			if (!outfile.exists() || outfile.length() == 0L) {
				context.error("No content ziped, abort!")
				return
			}
			context.info("Collect finish: ${AppUtils.formatSize(outfile.length())}")
			try {
				context.logWithData(null, ShellData(outfile));
			} catch (e: Exception) {
				context.error("dump failed: $e")
				return;
			}
			return
		}
    val builder = StringBuilder()
    val info = manager.blockInfo
    builder.append(manager.describeState(info))
    builder.append("\n----block history----\n")
    // Prints one line per record as time|pkg|stage; stack and context appear only in the dumped
    // log file.
    for (record in info.blockHistory) {
			builder.append(NetworkHelper.formatTime(record.time))
      builder.append("|")
			builder.append(record.pkg)
			builder.append("|")
			builder.append(record.stage)
			builder.append("\n")
    }
    context.info(builder.toString())
  }
}
