package monitor

/** The per-channel 256-bin histograms MonochromeScreenChecker counts a screenshot into (reused, zeroed per run). */
class PictureUtils {
    @JvmField
    val redHist = IntArray(256)
    @JvmField
    val greenHist = IntArray(256)
    @JvmField
    val blueHist = IntArray(256)
}
