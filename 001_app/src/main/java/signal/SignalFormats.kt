package signal

/**
 * Signal formats of the JalbeVia picture HAL: PictureControl walks the table indexes
 * (task.ColorTempTable.values) and sends the code of the one matching the current signal. The HAL
 * numbers its formats by table index, so the code is the index itself.
 */
object SignalFormats {
    @JvmStatic
    fun codeOf(index: Any?): Int = (index as Number).toInt()
}
