package unnamed

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import kotlin.concurrent.thread
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows
import org.xbill.DNS.DClass
import org.xbill.DNS.Flags
import org.xbill.DNS.Message
import org.xbill.DNS.Name
import org.xbill.DNS.Record
import org.xbill.DNS.Section
import org.xbill.DNS.Type

/** The proxy against dnsmasq in a network namespace of its own (needs root). */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DnsTest {
    private val ns = "dns-test"

    @BeforeAll
    fun start() {
        // Removes a namespace left over from an earlier run, discarding its error output, before
        // the setup steps.
        shell(false, "ip netns del $ns 2>/dev/null")
        shell(true, "ip netns add $ns && ip link add dt0 type veth peer name dt1 netns $ns")
        shell(true, "ip addr add 10.79.0.1/24 dev dt0 && ip link set dt0 up")
        shell(true, "ip -n $ns addr add 10.79.0.2/24 dev dt1 && ip -n $ns link set dt1 up")
        // The pid file is what stop reads to kill this dnsmasq.
        shell(true, "ip netns exec $ns dnsmasq --no-resolv --no-hosts --listen-address=10.79.0.2 --bind-interfaces " +
                "--pid-file=/tmp/dns-test.pid --address=/example.test/10.1.2.3 --address=/corp.example.test/10.4.5.6")
        System.setProperty("dns.public", "10.79.0.2")
        System.setProperty("dns.corp", "10.79.0.2")
        // A daemon thread, so the program's loop can't keep the JVM alive after the tests.
        thread(isDaemon = true) { runMain("unnamed.DNSKt") }
    }

    @AfterAll
    fun stop() {
        shell(false, "kill $(cat /tmp/dns-test.pid); ip netns del $ns")
    }

    /**
     * Sends one UDP query and waits up to timeout ms for one reply; no reply throws
     * SocketTimeoutException.
     */
    private fun ask(m: Message, timeout: Int = 5000) = DatagramSocket().use { s ->
        s.soTimeout = timeout
        val q = m.toWire()
        s.send(DatagramPacket(q, q.size, InetAddress.getLoopbackAddress(), 53))
        val b = ByteArray(512)
        s.receive(DatagramPacket(b, b.size))
        Message(b)
    }

    private fun query(name: String) = Message.newQuery(Record.newRecord(Name.fromString(name), Type.A, DClass.IN))

    @Test
    fun `plain and corp names are answered by the upstream`() {
        var m: Message? = null
        // The program may not be listening yet, so the query is retried every 500 ms, 20 times at
        // most.
        for (i in 1..20) {
            m = try { ask(query("www.example.test."), 500) } catch (e: SocketTimeoutException) { continue }
            break
        }
        assertEquals("10.1.2.3", m!!.getSection(Section.ANSWER).single().rdataToString())
        assertEquals("10.4.5.6", ask(query("host.corp.example.test.")).getSection(Section.ANSWER).single().rdataToString())
    }

    @Test
    fun `two questions are not forwarded, an answer from elsewhere is dropped`() {
        val from = logSize()
        val two = query("www.example.test.").apply { addRecord(Record.newRecord(Name.fromString("b.example.test."), Type.A, DClass.IN), Section.QUESTION) }
        // A query with two questions gets no reply, and the log names QDCOUNT=2.
        assertThrows<SocketTimeoutException> { ask(two, 1000) }
        assertTrue("QDCOUNT=2" in awaitLog(from, "QDCOUNT=2"))
        val answer = query("www.example.test.").apply { header.setFlag(Flags.QR.toInt()) }
        assertThrows<SocketTimeoutException> { ask(answer, 1000) }
        assertTrue("(www.example.test A) <- /127.0.0.1:" in awaitLog(from, "unexpected source"))
    }
}
