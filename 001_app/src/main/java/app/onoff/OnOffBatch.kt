/*
 * Ties a ranged value set to the OnOffs configuration it was built from.
 */
package app.onoff

import app.range.RangeSource

import app.range.RangedValueSet
import com.dorsazo.data.OnOffs

class OnOffBatch(org: OnOffs, i: Int, list: ArrayList<*>) : RangedValueSet<RangeSource>(i, list) {
    val source: OnOffs = org
}
