package sourcedata

/** The JalbeVia HAL's getCurrentSourceInfo reply: input source, signal format code and 2D/3D format. */
class SourceInfoData(
    @JvmField var source: Int = 0,
    @JvmField var signal: Int = 0,
    @JvmField var format: Int = 0,
)
