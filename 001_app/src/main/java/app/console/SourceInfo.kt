package app.console

/**
 * The picture input as the JalbeVia calls take it: source, signal format, format and colour
 * temperature entries.
 */
class SourceInfo(
    @JvmField val source: Any?,
    @JvmField val value: Any?,
    @JvmField val format: Any?,
    @JvmField val colorTemp: Any?,
)
