package app.console

/**
 * The four values the droidlogic white balance calls take, in their order: source (raw), signal
 * format (blocks), format (globalRateRules) and colour temperature (currentBlock).
 */
class WhiteBalanceParams(
    @JvmField val raw: Any?,
    @JvmField val blocks: Any?,
    @JvmField val globalRateRules: Any?,
    @JvmField val currentBlock: Any?,
)
