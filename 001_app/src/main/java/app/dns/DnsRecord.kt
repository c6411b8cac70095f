package app.dns

/**
 * A DNS record we got from our parser.
 */
internal class DnsRecord(
    /** The time this record was received, in epoch seconds. */
    val timeStamp: Long,
    /** The value of the record. */
    val value: String,
    /** The type of record  */
    val type: Int,
    /**
     * The time to live of this record, in regards to timeStamp. This
     * is in seconds.
     */
    val ttl: Int
) {

    override fun equals(obj: Any?): Boolean {
        if (this === obj) {
            return true
        }
        if (obj !is DnsRecord) {
            return false
        }
        val other = obj
        if (value != other.value) {
            return false
        }
        if (type != other.type) {
            return false
        }
        return if (ttl != other.ttl) {
            false
        } else timeStamp == other.timeStamp
    }

    override fun hashCode(): Int {
        var result = value.hashCode()
        result = 31 * result + type
        result = 31 * result + ttl
        result = 31 * result + (timeStamp xor (timeStamp ushr 32)).toInt()
        return result
    }

    override fun toString(): String {
        return "Record(value=$value, type=$type, ttl=$ttl, timeStamp=$timeStamp)"
    }
}
