package app.range

import kotlinx.serialization.KSerializer

/** RangeEntry's serializer holder (RangeEntry.Companion). */
class RangeEntryCompanion {
    fun serializer(): KSerializer<RangeEntry> = RangeSerializer
}
