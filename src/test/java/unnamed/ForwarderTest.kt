package unnamed

import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ForwarderTest {
    @Test
    fun `a whitelisted client is piped to the target, another is denied`() {
        val echo = ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress())
        thread(isDaemon = true) {
            // The echo reads until end of stream before writing back, so the client must shut down
            // its output first.
            while (true) echo.accept().use { it.getOutputStream().write(it.getInputStream().readBytes()) }
        }
        System.setProperty("forward.whitelist", "127.0.0.1")
        System.setProperty("forward.target", "127.0.0.1:${echo.localPort}")
        thread(isDaemon = true) { runMain("crappy.SimplePortForwardingKt") }
        // Tries up to 50 times, 100 ms apart, while the forwarder starts.
        val client = (1..50).firstNotNullOf { runCatching { Socket("127.0.0.1", 9999) }.getOrElse { sleep(0.1); null } }
        client.use {
            it.getOutputStream().write("hello".toByteArray())
            it.shutdownOutput()
            assertEquals("hello", String(it.getInputStream().readBytes()))
        }
        val from = logSize()
        Socket().use {
            it.bind(InetSocketAddress("127.0.0.2", 0))
            it.connect(InetSocketAddress("127.0.0.1", 9999))
            // -1 means the forwarder closed the connection without sending anything.
            assertEquals(-1, it.getInputStream().read())
        }
        assertTrue("deny 127.0.0.2" in awaitLog(from, "deny"))
    }
}
