package app.shell

import app.job.MessageLoop
import com.dorsazo.data.DnsInfo

/**
 * A small keyed table that shell commands fill and modules read. kind says what it holds:
 * 1 DnsInfo by host name (entries set by hand that win over the resolver until they expire).
 */
class ShellRegistry(@JvmField val kind: Int) {
    private val entries = HashMap<String, Any>()

    operator fun get(key: String): DnsInfo? = synchronized(entries) { entries[key] as DnsInfo? }

    fun put(key: String, value: DnsInfo) {
        synchronized(entries) { entries[key] = value }
    }

    fun remove(key: String) {
        synchronized(entries) { entries.remove(key) }
    }

    fun keys(): List<String> = synchronized(entries) { ArrayList(entries.keys) }

    companion object {
        private val loop: MessageLoop by lazy { MessageLoop.create("shell-action") }

        /** The loop that runs follow-up work of a domain's long actions. */
        @JvmStatic
        fun getLoop(domain: ShellDomain): MessageLoop = loop
    }
}
