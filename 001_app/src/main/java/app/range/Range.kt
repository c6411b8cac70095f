package app.range

/** A range from start to end that repeats by mode (1 day, 2 week, 3 month, 4 year, 5 once). */
typealias Range = RangeEntry
