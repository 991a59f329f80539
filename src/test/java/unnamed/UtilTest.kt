/*
 * Checks shared helpers one at a time, each test on its own. The JMX test needs root to create a
 * network namespace. The JDWP test starts a second JVM running Sleeper.
 */
package unnamed

import java.io.ByteArrayInputStream
import java.io.IOException
import java.lang.management.ManagementFactory
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.nio.ByteBuffer
import java.nio.channels.Pipe
import java.nio.file.Files
import java.nio.file.Paths
import javax.crypto.AEADBadTagException
import javax.management.ObjectName
import javax.management.remote.JMXConnector
import javax.management.remote.JMXConnectorFactory
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class UtilTest {
    @Test
    fun `JMX is reachable at the url it announces`() {
        // JDP needs a multicast-capable interface: a veth whose peer is in a namespace of the test's
        shell(false, "ip netns del jmx-test 2>/dev/null")
        shell(true, "ip netns add jmx-test && ip link add jmxtest0 type veth peer name jmxtest1 netns jmx-test")
        shell(true, "ip addr add 10.254.95.1/24 dev jmxtest0 && ip link set jmxtest0 up && ip -n jmx-test link set jmxtest1 up")
        try {
            val bind = InetAddress.getByName("10.254.95.1")
            assertThrows<IllegalArgumentException> { jmxEnable("test", InetSocketAddress("10.254.95.255", 7095), bind) }
            val users = Files.createTempFile("jmx", ".password")
            Files.writeString(users, "monitorRole secret\n")
            // Set before jmxEnable, so the server asks for a login and a connection without
            // credentials throws SecurityException.
            System.setProperty("com.sun.management.jmxremote.password.file", users.toString())
            jmxEnable("test", InetSocketAddress("224.0.23.178", 7095), bind).use { jmx ->
                assertThrows<SecurityException> { JMXConnectorFactory.connect(jmx.url) }
                val login = mapOf(JMXConnector.CREDENTIALS to arrayOf("monitorRole", "secret"))
                val pid = JMXConnectorFactory.connect(jmx.url, login).use {
                    it.mBeanServerConnection.getAttribute(ObjectName("java.lang:type=Runtime"), "Pid")
                }
                // The remote Runtime MBean reports this process's pid, so the announced url leads
                // back to this JVM.
                assertEquals(ProcessHandle.current().pid(), pid)
            }
        } finally {
            shell(false, "ip netns del jmx-test")
        }
    }

    @Test
    fun `the JDWP port of another JVM, and none of this one`() {
        val java = ProcessHandle.current().info().command().get()
        // Port 0 lets the child pick a free port; the JDWP agent prints its listening address,
        // ending with the port, as the first line on stdout.
        val p = ProcessBuilder(java, "-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=127.0.0.1:0",
            "-cp", System.getProperty("java.class.path"), "unnamed.Sleeper").start()
        try {
            val line = p.inputStream.bufferedReader().readLine()
            assertEquals(line.substringAfterLast(' ').toInt(), jdwpPort(p.getPid()), line)
            // Pid 0 has no JDWP port, giving -1.
            assertEquals(-1, jdwpPort(0))
        } finally {
            p.destroy()
        }
    }

    @Test
    fun `scan lists a package from a folder and from a jar`() {
        val cl = Thread.currentThread().contextClassLoader
        // The folder holds exactly the three classes of leetcode.p25; Kotlin puts top-level
        // functions in P25Kt.
        assertEquals(setOf("leetcode.p25.ListNode", "leetcode.p25.P25Kt", "leetcode.p25.Solution"), scan(cl, "leetcode.p25").toSet())
        // The same lookup also works for a package inside the dnsjava jar.
        assertTrue("org.xbill.DNS.config.ResolvConfResolverConfigProvider" in scan(cl, "org.xbill.DNS.config"))
    }

    @Test
    fun `AES-GCM opens what it sealed, and rejects a tampered packet`() {
        val key = newAesKey()
        val aad = byteArrayOf(1, 2, 3, 4)
        // The sealed packet starts with the 4 AAD bytes, so decryption is given everything after
        // them.
        val sealed = encryptAesGcm(ByteBuffer.wrap("secret".toByteArray()), key, ByteArray(12) { it.toByte() }, aad)
        val packet = ByteArray(sealed.remaining()).also { sealed.get(it) }
        assertArrayEquals(aad, packet.copyOf(4))
        val opened = decryptAesGcm(ByteBuffer.wrap(packet, 4, packet.size - 4), key, 12, aad)
        assertEquals("secret", decodeUTF8(opened))
        // Changing one byte after the AAD makes the tag check fail.
        packet[20] = (packet[20] + 1).toByte()
        assertThrows<AEADBadTagException> { decryptAesGcm(ByteBuffer.wrap(packet, 4, packet.size - 4), key, 12, aad) }
    }

    @Test
    fun `UTF-8 past the codec's buffers`() {
        // Each repetition is 10 UTF-8 bytes (ä takes 2, 字 takes 3), so the text is 200,000 bytes.
        val text = "päck 字 ".repeat(20000)
        val bytes = encodeUTF8(text)
        assertEquals(text.toByteArray().size, bytes.remaining())
        assertEquals(text, decodeUTF8(bytes))
        assertEquals(text, decodeUTF8(ByteArrayInputStream(text.toByteArray())))
        assertEquals("short", decodeUTF8(ByteArrayInputStream("short".toByteArray())))
        val file = Files.writeString(Files.createTempFile("utf8", ".txt"), "short")
        // Counts open descriptors before 100 reads of the file; leaking one per read would add
        // 100, beyond the 50 allowed.
        val fds = Files.list(Paths.get("/proc/self/fd")).use { it.count() }
        repeat(100) { assertEquals("short", decodeUTF8(file)) }
        assertTrue(Files.list(Paths.get("/proc/self/fd")).use { it.count() } < fds + 50)
    }

    @Test
    fun `a read past its timeout closes the channel`() {
        val pipe = Pipe.open()
        // Nothing is ever written to the pipe, so the read times out after 0.2 s and must leave
        // the source closed.
        assertThrows<IOException> { pipe.source().readFully(ByteBuffer.allocate(4), 0.2) }
        assertFalse(pipe.source().isOpen)
    }

    @Test
    fun `times and exact conversions`() {
        // Fractional seconds are parsed, while a time without seconds is rejected.
        assertEquals(0.678, utcTime("2020-01-02 03:04:05.678") - utcTime("2020-01-02 03:04:05"), 1e-6)
        assertThrows<IllegalArgumentException> { utcTime("2020-01-02 03:04") }
        // 2^40 is beyond Int range.
        assertThrows<ArithmeticException> { (1L shl 40).toIntExact() }
        // 255 fits an unsigned byte and reads back as the signed byte -1; 256 doesn't fit.
        assertEquals(-1, 255.toUByteExact().toInt())
        assertThrows<ArithmeticException> { 256.toUByteExact() }
    }

    @Test
    fun `a reservoir keeps at most its size, and drain starts afresh`() {
        val r = Reservoir<Int>(3)
        // 100 values go into a reservoir of size 3, so drain returns three distinct values from
        // them.
        for (i in 1..100) r.plusAssign(i)
        val x = r.drain()
        assertEquals(3, x.toSet().size)
        assertTrue(x.all { it in 1..100 })
        r.plusAssign(7)
        // After a drain, only values added later are returned.
        assertEquals(listOf(7), r.drain())
    }

    @Test
    fun `mask drops the query`() {
        val uri = URI("redis://h:1/?password=secret")
        // Everything from the query on is replaced by the URI's hash as 8 hex digits, so the
        // password isn't shown.
        assertEquals("redis://h:1/ 0x%08x".format(uri.hashCode()), mask(uri))
    }
}

/**
 * Child main for the JDWP test; sleeping 60 s keeps it alive until destroy.
 */
object Sleeper {
    @JvmStatic
    fun main(args: Array<String>) = Thread.sleep(60_000)
}
