package core

import java.io.IOException

/** Runs a command line in this process's own shell and returns what it printed. */
object ShellRunner {
    /**
     * Output and error output together, trimmed; null when the command can't be started.
     */
    @JvmStatic
    fun exec(command: String): String? {
        return try {
            val process = ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start()
            val text = process.inputStream.bufferedReader().use { it.readText() }
            process.waitFor()
            text.trim()
        } catch (e: IOException) {
            null
        }
    }
}
