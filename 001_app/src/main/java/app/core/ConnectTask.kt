package app.core

/**
 * One sample of the aggregate "cpu" line of /proc/stat, in jiffies (CpuMemoryReporter reads two
 * of them 360 ms apart).
 */
data class ConnectTask(
    val user: Long,
    val nice: Long,
    val system: Long,
    val idle: Long,
    val iowait: Long,
    val irq: Long,
    val softirq: Long,
) {
    /** Every jiffy of the sample: busy and idle together. */
    val total: Long
        get() = user + nice + system + idle + iowait + irq + softirq
}
