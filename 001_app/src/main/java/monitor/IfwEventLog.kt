package monitor

/** One intent-firewall update: when, the rule text, how many packages it blocked, the IFW version and whether the file changed. */
data class IfwEventLog(
    val time: Long,
    val rule: String,
    val packagesBlocked: Int,
    val version: Int,
    val changed: Boolean,
)
