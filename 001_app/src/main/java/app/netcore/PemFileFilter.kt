package app.netcore

import java.io.File
import java.io.FileFilter

/**
 * A [FileFilter] that matches file names against `.pem`.
 */
class PemFileFilter(private val kind: Int) : FileFilter {
    override fun accept(file: File): Boolean = when (kind) {
        0 -> {
            file.name.endsWith(".pem")
        }
        else -> {
            file.name.endsWith(".pem")
        }
    }
}
