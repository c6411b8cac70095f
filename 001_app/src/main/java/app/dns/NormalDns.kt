/*
 * Resolves a domain by sending one UDP DNS query to server on port 53 and parsing the reply by
 * hand. resolve first writes a 12-byte header with a random id and the recursion-desired flag,
 * followed by the name from writeDnsName. It sends the packet on a fresh socket and reads one
 * datagram. It rejects replies with a wrong id or missing recursion bits, skips the question
 * entries and collects the answer records. IPv4 answers become the returned addresses, and the
 * earliest of their expiries becomes the DnsInfo deadline, converted from wall-clock time to the
 * uptime clock.
 */
package app.dns

import android.os.SystemClock
import app.dnsio.readDomainName
import app.dnsio.writeDnsName
import com.dorsazo.data.DnsInfo
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.UnknownHostException
import java.security.SecureRandom

class NormalDns(val server: String) : DnsResolver {
    private val address = InetAddress.getByName(server)
    /**
     * Calls on this generator are serialized by the lock in resolve.
     */
    private val idGenerator = SecureRandom()

    @Throws(IOException::class)
    override fun resolve(timeoutInMillis: Int, domain: String): DnsInfo {
        var id: Int
        synchronized(this) {
            // The range 0..65535 fits the 16-bit id field that the reply must echo.
            id = idGenerator.nextInt(0x10000)
        }

        val output = ByteArrayOutputStream(512)
        val dout = DataOutputStream(output)
        try {
            dout.writeShort(id.toShort().toInt())
            // 0x0100 sets only the recursion-desired bit; the next four shorts are a question
            // count of 1 and zero answer, authority and additional counts.
            val RD = 1 shl 8
            dout.writeShort(RD)
            dout.writeShort(1)
            dout.writeShort(0)
            dout.writeShort(0)
            dout.writeShort(0)
            dout.flush()
            // The header is flushed into output first, because the name is written straight to
            // output and would otherwise land ahead of the header.
            writeDnsName(output, domain)
        } catch (e: IOException) {
            // Writing to an in-memory stream has no I/O to fail, so an exception here is treated
            // as an assertion failure.
            throw AssertionError(e)
        }
        val data = output.toByteArray()
        val socket: DatagramSocket
        try {
            socket = DatagramSocket()
        } catch (e: IOException) {
            throw DnsException("" + e.message)
        }

        var response: ByteArray? = null
        try {
            val sendDp = DatagramPacket(data, data.size, address, 53)
            // Connecting makes the socket accept datagrams only from this server address and port.
            socket.connect(address, 53)
            socket.soTimeout = timeoutInMillis
            socket.send(sendDp)

            val ms = 1500
            val buf = ByteArray(ms)
            val recevedDp = DatagramPacket(buf, buf.size)
            socket.receive(recevedDp)
            // data is the whole 1500-byte buffer, so parsing is driven by the header counts rather
            // than by the received length.
            response = recevedDp.data
        } catch (e: IOException) {
            throw DnsException("" + e.message)
        } finally {
            socket.close()
        }

        if (response == null) {
            throw DnsException("No response!", 0)
        }
        val input = ByteArrayInputStream(response)
        val din = DataInputStream(input)
        //2个字节  16bit int
        val dnsId = din.readUnsignedShort() //2
        // A reply whose id differs from the one sent is rejected.
        if (dnsId != id) {
            IOException("the answer id ${dnsId} is not match ${id}").let {
                throw it
            }
        }
        //2个字节 16bit int
        val flags = din.readUnsignedShort() //2
        val rd = flags shr 7 and 1
        val ra = flags shr 8 and 1
        // Both extracted bits must be 1, so the check passes only when bits 7 and 8 of the flags
        // are both set.
        if (rd != 1 || ra != 1) {
            throw IOException("the dns server cant support recursion ")
        }
        val questions = din.readUnsignedShort() //2
        val answers = din.readUnsignedShort() //2
        val authoritys = din.readUnsignedShort() //2
        val addintionals = din.readUnsignedShort() //2


        (0 until questions).forEach { _ ->
            //域名
            readDomainName(din, response)
            //类型 A记录 0x0001
            val type = din.readUnsignedShort() //2
            //类 IN 0x0001 Internet数据
            val cls = din.readUnsignedShort() //2
        }
        val records = arrayOfNulls<DnsRecord>(answers)
        (0 until answers).forEachIndexed { index, _ ->
            //域名
            val domainName = readDomainName(din, response)
            //类型 A记录 0x0001
            val type = din.readUnsignedShort() //2
            //类 IN 0x0001 Internet数据
            val cls = din.readUnsignedShort() //2
            val ttl = din.readUnsignedShort().toLong()
            val ttlLong2 = din.readUnsignedShort().toLong()
            // The 32-bit TTL arrives as two unsigned shorts; for halves 0x0001 and 0x2C00, ttl2 is
            // 65536 + 11264 = 76800 seconds.
            val ttl2 = (ttl shl 16) + ttlLong2
            val dataLength = din.readUnsignedShort() //2
            // Type 1 is an IPv4 address and type 5 is a name read with compression support; any
            // other type has its dataLength bytes skipped.
            val address = when (type) {
                0x01 -> {
                    val addr = ByteArray(4)
                    din.readFully(addr)
                    //数据是IP
                    InetAddress.getByAddress(addr).hostAddress
                }
                0x05 -> {
                    //数据是域名
                    readDomainName(din, response)
                }
                else -> {
                    (0 until dataLength).forEach { _ ->
                        din.readByte()
                    }
                    null
                }
            }
            // Skipped types leave their slot in records null, and filterNotNull drops those slots
            // later.
            if (address == null) {
                return@forEachIndexed
            }
            val timestamp = System.currentTimeMillis() / 1000
            records[index] = DnsRecord(timestamp, address, type, ttl2.toInt())
        }
        if (answers == 0) {
            throw DnsException("No records", 0)
        }
        // end becomes the smallest A-record expiry in epoch milliseconds; a record stamped at 1000
        // s with ttl 300 gives 1300000.
        var end = Long.MAX_VALUE
        val ips = records.filterNotNull().mapNotNull {
            requireNotNull(it)
            if (it.type == 0x01) {
                val ttl = (it.timeStamp + it.ttl) * 1000
                if (ttl < end) {
                    end = ttl
                }
                it.value
            } else {
                null
            }
        }

        // A reply that holds only CNAME or other non-A answers ends here.
        if (ips.isEmpty()) {
            throw DnsException("No records", 0)
        }
        return DnsInfo(
            domain, ips,
            SystemClock.uptimeMillis() + (end - System.currentTimeMillis()),
            "dns://$server"
        )
    }

    override fun toString(): String {
        return "NormalDns[$server]"
    }
}
