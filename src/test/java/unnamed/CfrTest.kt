/*
 * Round-trips trace events: they come from profiled and from the cfr instrument on a JavaScript
 * context, and are read back from the cassette with newReader and parsed as JSON. Tests pick their
 * events by name, because the cassette holds everything written this hour.
 */
package unnamed

import com.fasterxml.jackson.databind.JsonNode
import java.nio.file.Files
import org.graalvm.polyglot.Context
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class CfrTest {
    init {
        Files.createDirectories(logs)
    }

    /** The events of this hour's cassette, once everything committed so far is written. */
    private fun events(): List<JsonNode> {
        val t = upTime()
        // Polls every 20 ms until the marker passes the time of the call, so events committed
        // before it are in the cassette.
        while (CFR.marker <= t) sleep(0.02)
        assertNull(CFR.e)
        return CFR.newReader().use { r -> generateSequence { r.next()?.second }.map { JSON.readTree(it) }.toList() }
    }

    @Test
    fun `profiled events come back from the cassette`() {
        val x = profiled("fine", "test") {
            set("k", listOf(1, "a"))
            42
        }
        assertEquals(42, x)
        // The failure still propagates, but its event is recorded with the failure text and the
        // given pid instead of mainClassName.
        assertThrows<IllegalStateException> { profiled("broken", "test", "pid0") { error("boom") } }
        val events = events()
        val fine = events.single { it["name"].asText() == "fine" }
        assertEquals("test", fine["cat"].asText())
        assertEquals("[1,\"a\"]", fine["args"]["k"].toString())
        assertEquals(Thread.currentThread().name, fine["tid"].asText())
        assertEquals(mainClassName, fine["pid"].asText())
        val broken = events.single { it["name"].asText() == "broken" }
        assertEquals("\"IllegalStateException(boom)\"", broken["args"]["failure"].toString())
        assertEquals("pid0", broken["pid"].asText())
        assertTrue(listOf(fine, broken).all { it["dur"].isNumber && it["dur"].asDouble() > 0 })
    }

    @Test
    fun `the instrument records a guest-language call`() {
        Context.newBuilder("js").option("cfr", "true").build().use {
            // The loop runs 3e6 times, so the call lasts longer than the 1 ms checked below.
            it.eval("js", "function slowSum(n) { var s = 0; for (var i = 0; i < n; i++) s += i; return s }; slowSum(3e6)")
        }
        val e = events().single { it["name"].asText() == "slowSum" }
        assertEquals("scripting", e["cat"].asText())
        assertTrue(e["dur"].asDouble() > 0.001)
    }
}
