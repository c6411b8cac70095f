package app.service

import app.pkg2.AppUtils

/** The formatting and thread checks FunctionRefAdapter uses, from AppUtils. */
object StringUtils {
    @JvmStatic
    fun ensureMainThread() = AppUtils.assertMainThread()

    @JvmStatic
    fun formatSize(size: Long): String = AppUtils.formatSize(size)
}
