/*
 * Turns one source's schedule entries into up to four OnOffBatch groups. The entries are split
 * into periodic or fixed and on or off, and each group gets a priority derived from the source.
 */
package app.onoff

import com.dorsazo.data.OnOffs

// 按来源把开关机设定分组并给出优先级：
// 固定时段高于周期设定，同类中开机高于关机
class OnOffGroups(onOffs: OnOffs) {
    val groups = ArrayList<OnOffBatch>()
    init {
        // Worked example: api entries get 511 for fixed on, 510 for fixed off, 501 for periodic on
        // and 500 for periodic off. Console tops out at 311, below even the settings source's
        // periodic off at 400. Unknown sources start at 0.
        val priority = when(onOffs.source) {
            "api" -> 500
            "console" -> 300
            "settings" -> 400
            else -> 0
        }
        val onPeriods = ArrayList<OnOffs.OnOff>()
        val offPeriods = ArrayList<OnOffs.OnOff>()
        val forceOns = ArrayList<OnOffs.OnOff>()
        val forceOffs = ArrayList<OnOffs.OnOff>()
        onOffs.list.forEach {
            // 1-4：周期设定，5：固定时段
            when (it.mode) {
                // Modes outside 1 to 5 fall into neither list and are dropped.
                1, 2, 3, 4 -> {
                    if (it.on) {
                        onPeriods.add(it)
                    } else {
                        offPeriods.add(it)
                    }
                }
                5 -> {
                    if (it.on) {
                        forceOns.add(it)
                    } else {
                        forceOffs.add(it)
                    }
                }
            }
        }
        if (onPeriods.isNotEmpty()) {
            groups.add(OnOffBatch(onOffs, priority + 1, onPeriods))
        }
        if (offPeriods.isNotEmpty()) {
            groups.add(OnOffBatch(onOffs, priority, offPeriods))
        }
        if (forceOns.isNotEmpty()) {
            groups.add(OnOffBatch(onOffs, priority + 11, forceOns))
        }
        if (forceOffs.isNotEmpty()) {
            groups.add(OnOffBatch(onOffs, priority + 10, forceOffs))
        }
    }
}
