/*
 * Pairs a boundary time with the entry and clipped range it came from.
 */
package app.range

class TimedValue(
    val time: Long,
    val values: RangedValues,
    val value: RangeSource,
    val normalizedRange: Range,
)
