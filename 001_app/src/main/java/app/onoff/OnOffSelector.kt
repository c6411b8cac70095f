/*
 * Chooses the power on/off implementation once, when the companion is first loaded. Candidates are
 * tried in list order, and the first whose isSupported returns true is stored in impl. ScreenOnOff
 * always reports support, so it sits last and takes any device that no earlier entry claims.
 */
package app.onoff

abstract class OnOffSelector {
    companion object {
        lateinit var impl: BaseOnOff

        init {
            val candidates: MutableList<BaseOnOff> = ArrayList()
            candidates.add(DefaultOnOff())
            candidates.add(Rk808AlarmOnOff())
            candidates.add(MultiModelOnOff(2))
            candidates.add(TvApiOnOff())
            candidates.add(WakeAlarmOnOff("s905g9x"))
            candidates.add(MultiModelOnOff(1))
            candidates.add(MultiModelOnOff(0))
            candidates.add(ScreenOnOff())

            for (candidate in candidates) {
                if (candidate.isSupported()) {
                    if (this::impl.isInitialized) {
                        throw IllegalArgumentException("Onoff use ${impl} and $candidate")
                    }
                    impl = candidate
                    break
                }
            }
        }
    }

}
