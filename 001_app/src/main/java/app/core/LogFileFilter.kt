/*
 * Selects file names by a pattern fixed at construction and ignores the directory argument. Kind 0
 * and any unlisted kind match log_ names ending in .txt, so log_1.txt passes and log_1.txt.gz does
 * not. Kind 1 matches KvStorage exactly or with a KvStorage- prefix, kinds 2 and 3 match any name
 * containing server, and kinds 4 and 5 match the screenrecord_ and screenshot_ prefixes.
 */
package app.core

import java.io.File
import java.io.FilenameFilter

class LogFileFilter(val kind: Int) : FilenameFilter {

    override fun accept(file: File?, name: String): Boolean {
        when (kind) {
            0 -> {
                if (name.startsWith("log_") && name.endsWith(".txt")) {
                    return true
                }
            }
            1 -> {
                if (name == "KvStorage" || name.startsWith("KvStorage-")) {
                    return true
                }
            }
            2 -> {
                if (name is String && name.contains("server")) {
                    return true
                }
            }
            3 -> {
                if (name is String && name.contains("server")) {
                    return true
                }
            }
            4 -> {
                if (name.startsWith("screenrecord_")) {
                    return true
                }
            }
            5 -> {
                if (name.startsWith("screenshot_")) {
                    return true
                }
            }
            else -> {
                if (name.startsWith("log_") && name.endsWith(".txt")) {
                    return true
                }
            }
        }
        return false
    }
}
