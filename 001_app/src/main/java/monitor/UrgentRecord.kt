package monitor

import kotlinx.serialization.Serializable

/** One urgent-mode change: when, and whether it entered (true) or left. */
@Serializable(with = UrgentRecordSerializer::class)
class UrgentRecord(val time: Long, val enter: Boolean) {
    /** The form UrgentRecordSerializer builds it by; seen marks the elements read. */
    constructor(time: Long, seen: Int, enter: Boolean) : this(time, enter)

    override fun toString(): String = "UrgentRecord(time=$time, enter=$enter)"
}
