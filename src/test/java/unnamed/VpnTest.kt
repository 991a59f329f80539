/*
 * Tests the VPN switches inside one JVM. A HubSwitch on a loopback datagram channel relays between
 * ClientSwitches whose tunnels are QueueTunnels. A test therefore puts raw IPv4 packets into one
 * tunnel's input queue and takes them from another tunnel's output queue. The same file checks
 * that the node table survives write and read, and checks route choice through updateNodes and
 * selectRoute.
 */
package unnamed

import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.nio.channels.FileChannel
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class VpnTest {
    /** A tunnel whose packets come from and go to queues. */
    internal class QueueTunnel(vpn: String, vararg rts: RouteDesc) : BaseTunnel(RouteDesc(vpn), arrayOf(*rts)) {
        /**
         * Each read blocks until a packet is queued and delivers one whole packet; each write
         * queues a copy of what the switch wrote.
         */
        val input = LinkedBlockingQueue<ByteArray>()
        val output = LinkedBlockingQueue<ByteArray>()
        override val fc: FileChannel get() = throw UnsupportedOperationException()
        override fun read(x: ByteBuffer) = input.take().also { x.put(it) }.size
        override fun write(x: ByteBuffer) = x.remaining().also { output.put(ByteArray(it).also { a -> x.get(a) }) }
    }

    /**
     * Without gateways the array is null, the form used for an internal route.
     */
    private fun rt(ipx: String, vararg gateways: String) = RouteDesc(ipx, gateways.map(::toIp).toIntArray().takeIf { it.isNotEmpty() })

    /**
     * A 28-byte IPv4 packet: 0x45 is version 4 with a 20-byte header, byte 9 is protocol 1 (ICMP),
     * and the source and destination sit at offsets 12 and 16.
     */
    private fun ipv4(src: String, dst: String) =
        ByteBuffer.allocate(28).put(0, 0x45).put(9, 1).putInt(12, toIp(src)).putInt(16, toIp(dst)).array()

    /**
     * Starts the same three loops as main does for a client, on daemon threads.
     */
    private fun client(tun: QueueTunnel, key: java.security.Key, hub: InetSocketAddress) =
        ClientSwitch(tun, key, arrayOf(hub), null).also {
            thread(isDaemon = true) { it.loopBeacon() }
            thread(isDaemon = true) { it.loopTun() }
            thread(isDaemon = true) { it.loopIpv4() }
        }

    @Test
    fun `a packet read from one client's tunnel comes out of the other's through the hub`() {
        val key = newAesKey()
        val ch = DatagramChannel.open().bind(InetSocketAddress("127.0.0.1", 0))
        thread(isDaemon = true) { HubSwitch(key, ch).loopHub() }
        val hub = ch.localAddress as InetSocketAddress
        val a = QueueTunnel("10.99.0.2/32", rt("10.99.0.0/24"))
        val b = QueueTunnel("10.99.0.3/32", rt("10.99.0.0/24"))
        client(a, key, hub)
        client(b, key, hub)
        val packet = ipv4("10.99.0.2", "10.99.0.3")
        var got: ByteArray? = null
        // The first packets may not get through while the clients register with the hub, so the
        // packet is sent again every 250 ms, for up to 10 s.
        for (i in 1..40) {
            a.input.put(packet)
            got = b.output.poll(250, TimeUnit.MILLISECONDS) ?: continue
            break
        }
        assertArrayEquals(packet, got)

        // a node with another key is not taken into the hub's table
        val from = logSize()
        val c = QueueTunnel("10.99.0.4/32", rt("10.99.0.0/24"))
        client(c, newAesKey(), hub)
        assertTrue(awaitLog(from, "exception receiving from").contains("exception receiving from /127.0.0.1"))
        a.input.put(ipv4("10.99.0.2", "10.99.0.4"))
        assertTrue(awaitLog(from, "no internal connection").contains("no internal connection for 10.99.0.2 -> 10.99.0.4"))
        ch.close()
    }

    @Test
    fun `the node table survives the trip with its ages`() {
        val isa = InetSocketAddress("127.0.0.1", 7000)
        // Written at now 100, a node seen at 99 has age 1; read at now 10, it becomes seen at 9.
        val m = write(ByteBuffer.allocate(100), 100.0, mapOf(toIp("10.99.0.2") to Edge(isa, 99.0)))
        assertEquals(mapOf(toIp("10.99.0.2") to Edge(isa, 9.0)), read(m.flip(), 10.0))
    }

    @Test
    fun `routes go by the longest prefix, internal or through gateways`() {
        // The routes are the internal /24, 10.98/16 via .3, 10.98.5/24 via .4 and 10.97/16 via .5.
        val tun = QueueTunnel("10.99.0.2/32", rt("10.99.0.0/24"), rt("10.98.0.0/16", "10.99.0.3"), rt("10.98.5.0/24", "10.99.0.4"), rt("10.97.0.0/16", "10.99.0.5"))
        val switch = ClientSwitch(tun, newAesKey(), arrayOf(InetSocketAddress("127.0.0.1", 7000)), null)
        val now = upTime()
        val edge = Edge(InetSocketAddress("127.0.0.1", 7000), now)
        // Nodes .3, .4 and .6 are seen now through uplink 0; .5 is not known.
        switch.updateNodes(0, listOf("10.99.0.3", "10.99.0.4", "10.99.0.6").associate { toIp(it) to edge }, now)
        fun route(dst: String) = switch.selectRoute(ByteBuffer.wrap(ipv4("10.99.0.2", dst)))
        assertEquals("10.99.0.4", toIp(route("10.98.5.7").vpn))
        assertEquals("10.99.0.3", toIp(route("10.98.1.1").vpn))
        assertEquals("10.99.0.6", toIp(route("10.99.0.6").vpn))
        assertEquals(0, route("10.99.0.6").uplink)
        assertTrue(RouteDesc("0.0.0.0/0").contains(toIp("192.0.2.1")))
        assertTrue(assertThrows<RouteException> { route("192.0.2.1") }.message!!.startsWith("no route configured"))
        // The gateway .5 for 10.97/16 isn't in the node table.
        assertTrue(assertThrows<RouteException> { route("10.97.0.1") }.message!!.startsWith("no available route"))
        // .7 lies inside the internal /24 but isn't in the node table.
        assertTrue(assertThrows<RouteException> { route("10.99.0.7") }.message!!.startsWith("no internal connection"))

        // a node whose uplink went silent is disconnected
        switch.updateNodes(0, mapOf(toIp("10.99.0.8") to Edge(edge.isa, now - 10)), now)
        // The node was last seen 10 s ago, so reading its uplink throws.
        val e = assertThrows<RouteException> { route("10.99.0.8").uplink }
        assertTrue(e.message!!.contains("uplink disconnected"), e.message)
        // The route to .3 is not described as disconnected.
        assertFalse(route("10.99.0.3").toString().contains("disconnected"))
    }
}
