/*
 * Groups one RangedValues with its matched sources and their clipped ranges, index-aligned.
 */
package app.range

class Candidates(
    val value: RangedValues,
    val matches: ArrayList<RangeSource>,
    val ranges: ArrayList<Range>,
)
