/*
 * Checks logging two ways: it captures what a call prints to System.out, and it reads the hourly
 * log file from the size it had before the call, so older entries can't match. The level is
 * followed by an ANSI reset and then the formatted message.
 */
package unnamed

import java.io.IOException
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.slf4j.LoggerFactory

class CLogTest {
    @Test
    fun `slf4j reaches the console and the hourly file`() {
        val from = logSize()
        val out = captured { LoggerFactory.getLogger("any").info("x {}", 1) }
        assertTrue(out.endsWith("${Level.INFO}\u001b[0m x 1\n"), out)
        assertTrue(awaitLog(from, "x 1").endsWith("${Level.INFO}\u001b[0m x 1\n"))
        assertTrue(captured { LoggerFactory.getLogger("any").info("{} {} {}", 1, 2, 3) }.endsWith("m 1 2 3\n"))
        assertTrue(LoggerFactory.getLogger("any").isDebugEnabled)
        // Debug is enabled for an ordinary logger but not for org.xnio.nio.
        assertFalse(LoggerFactory.getLogger("org.xnio.nio").isDebugEnabled)
    }

    @Test
    fun `a warning carries its throwable`() {
        val from = logSize()
        CLog.warn("failed", IOException("disk"))
        val s = awaitLog(from, "failed")
        assertTrue(s.contains("WARN\u001b[0m failed\njava.io.IOException: disk\n  CLogTest."), s)
    }
}
