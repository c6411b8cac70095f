package com.dorsazo.trace

import app.device2.TraceHop
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.util.concurrent.TimeUnit

/**
 * A route tracer towards [target]: each [probe] sends one ICMP echo with a given TTL (through the
 * system's ping) and reports the host that answered, the router whose TTL ran out or the target.
 */
class TracePath private constructor(@JvmField val target: InetAddress) {

    /** The replies to one probe with [ttl]; empty when nothing answered within [timeoutMs]. */
    fun probe(ttl: Int, timeoutMs: Long): ArrayList<TraceHop> {
        val hops = ArrayList<TraceHop>()
        val waitSeconds = ((timeoutMs + 999) / 1000).coerceAtLeast(1)
        val start = System.nanoTime()
        val output = try {
            val process = ProcessBuilder(
                "ping", "-n", "-c", "1", "-t", ttl.toString(), "-W", waitSeconds.toString(),
                target.hostAddress,
            ).redirectErrorStream(true).start()
            if (!process.waitFor(waitSeconds + 2, TimeUnit.SECONDS)) {
                process.destroy()
                return hops
            }
            process.inputStream.bufferedReader().readText()
        } catch (e: IOException) {
            return hops
        }
        val elapsedMicros = ((System.nanoTime() - start) / 1000).toInt()
        for (line in output.lines()) {
            val from = FROM.find(line) ?: continue
            val address = try {
                InetAddress.getByName(from.groupValues[1]) as? Inet4Address ?: continue
            } catch (e: IOException) {
                continue
            }
            val rtt = TIME.find(line)?.groupValues?.get(1)?.toDoubleOrNull()?.let { (it * 1000).toInt() }
                ?: elapsedMicros
            hops.add(TraceHop(address, rtt, address.hostAddress ?: ""))
        }
        return hops
    }

    companion object {
        private val FROM = Regex("[Ff]rom ([0-9a-fA-F:.]+)")
        private val TIME = Regex("time[=<]([0-9.]+) ?ms")

        /** A tracer towards [target] (a host name or address); null when it can't be resolved. */
        @JvmStatic
        fun create(target: String): TracePath? = try {
            TracePath(InetAddress.getByName(target))
        } catch (e: IOException) {
            null
        }

        @JvmStatic
        fun create(target: InetAddress): TracePath? = TracePath(target)
    }
}
