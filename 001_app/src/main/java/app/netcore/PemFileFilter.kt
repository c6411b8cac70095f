package app.netcore

import java.io.File
import java.io.FileFilter

/**
 * A [FileFilter] that matches file names against `.pem`.
 */
class PemFileFilter(private val kind: Int) : FileFilter {
    override fun accept(file: File): Boolean = when (kind) {
        0 -> {
            T1.v_2.Y(file.name, ".pem")
        }
        else -> {
            T1.v_2.Y(file.name, ".pem")
        }
    }
}
