/*
 * Runs a UDP relay in which each datagram starts with a 4-byte route. A nonzero route is forwarded
 * to the address last registered for it. Route zero is an encrypted registration: the sender is
 * recorded and receives the encrypted route table in reply. Errors are logged for each datagram,
 * and the loop runs until the channel closes.
 */
package unnamed

import java.net.InetSocketAddress
import java.net.SocketAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.security.Key
import java.security.SecureRandom

class HubSwitch(val key: Key, val ch: DatagramChannel): AutoCloseable {
    private val map: HashMap<Int, Edge> = HashMap(256)
    private val random = SecureRandom()

    fun loopHub() {
        val nonce = ByteArray(12)
        val buf = ByteBuffer.allocate(0x10000)

        var addr: SocketAddress? = null
        while (ch.isOpen) {
            try {
                // Reset so that a failed receive is logged as coming from the network, not from
                // the previous sender.
                addr = null

                addr = ch.receive(buf.cl())
                val rt = buf.fl().int
                if (rt != 0) {
                    val e = map[rt]
                    if (e != null) {
                        // Reading the route moved the position forward by four, so only the bytes
                        // after it are forwarded.
                        ch.send(buf, e.isa)
                    } else {
                        throw IllegalArgumentException("no such node: " + toIp(rt))
                    }
                } else {
                    val vpn = decryptAesGcm(buf, key, 12, controlBytes).int

                    val t = upTime()
                    map[vpn] = Edge(addr as InetSocketAddress, t)
                    val out = write(buf.cl(), t, map).fl()
                    ch.send(encryptAesGcm(out, key, nonce.also { random.nextBytes(it) }, controlBytes), addr)
                }
            } catch (e: Throwable) {
                CLog.warn("exception receiving from " + (addr ?: "network"), e)
            }
        }
    }

    override fun close() {
        ch.close()
    }
}
