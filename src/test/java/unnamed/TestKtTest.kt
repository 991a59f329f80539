/*
 * Runs unnamed.TestKt and expects exactly four lines shaped like "0.50 12 -> 34", followed by a
 * line "123".
 */
package unnamed

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class TestKtTest {
    @Test
    fun `four ratios, then the script prints 123`() {
        val lines = captured { runMain("unnamed.TestKt") }.lines()
        val ratios = Regex("\\d\\.\\d\\d +\\d+ -> \\d+")
        assertEquals(listOf(true, true, true, true, false), lines.filter { ratios.matches(it) || it == "123" }.map { it != "123" })
    }
}
