package app.network2

import java.net.Inet4Address
import java.net.InetAddress

/** The dotted form of an address, "" for null. */
fun InetAddress?.formatAddress(): String = this?.hostAddress ?: ""

/** This text as an IPv4 address, or null when it isn't one. */
fun String?.parseInet4Address(): Inet4Address? = NetworkHelper.parseIpv4OrNull(this) as? Inet4Address
