package app.console

import app.job.MessageLoop
import app.pkg2.AppUtils
import app.shell.ArgParser
import app.shell.BaseCommand
import app.shell.FileUploadUtils
import app.shell.LogSender
import com.dorsazo.module.shell.CmdInfo
import java.io.File

class UploadCmd(info: CmdInfo, loop: MessageLoop?) : BaseCommand(info, loop) {

    companion object {
        val INFO = CmdInfo(
            "upload",
            "upload local file/dir",
            "upload <file-path/dir-path>"
        )
    }

    override fun handleCmd(context: LogSender, parser: ArgParser) {
        if (parser.positional.isEmpty()) {
            postHelp(context)
            return
        }
        // Only the first positional argument is used; any further arguments are ignored.
        val path = parser.positional[0] as String
        val file = File(path)
        if (!file.exists() ) {
            context.error("path[${path}] not exist!")
            return
        }
        // 转成文件列表
        val files = mutableListOf<File>()
        if (file.isFile) {
            files.add(file)
        } else if (file.isDirectory) {
            // listFiles() returns null for an unreadable directory. Only direct regular files are
            // taken and subdirectories are not walked.
            file.listFiles()?.let {
                files.addAll(it.filter { item -> item.isFile })
            }
        }

        // A directory holding only subdirectories, or one that cannot be listed, also ends here.
        if (files.isEmpty()) {
            context.error("dir is empty")
            return
        }

        val task = CompressCommand(context)
        // A non-null result means the task did not start, so nothing is compressed and removeTask
        // is not called.
        val error = FileUploadUtils.getInstance().startTask(task)
        if (error != null) {
            context.error(error)
            return
        }
        try {
            val stream = task.compressFiles(files)
            context.info("Collect finish: ${AppUtils.formatSize(stream.size.toLong())}")
            context.logWithData(null, stream)
        } catch (e: Throwable) {
            context.error("zip failed: $e")
        } finally {
            // Runs after both success and failure, so a started task never stays registered.
            FileUploadUtils.getInstance().removeTask(task)
        }
    }
}
