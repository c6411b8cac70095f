package monitor

/** Told by WifiMacFetcher once the re-read MAC differs from the stored one. */
fun interface MacChangeCallback {
    fun onMacChanged()
}

/** MacChangeErrorModule's listener: shows the MAC-change error screen (code 18603). */
class MacChangeHandler(@JvmField val module: MacChangeErrorModule) : MacChangeCallback {
    override fun onMacChanged() {
        module.showMacChangeError()
    }
}
