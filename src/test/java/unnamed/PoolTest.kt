/*
 * Runs the jdbc, redis and HTTP pools against a local MariaDB, Redis and a JDK HttpServer, and
 * checks the pool's AdrpStat for each key after the calls.
 */
package unnamed

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.nio.ByteBuffer
import java.nio.file.Files
import kotlinx.coroutines.TimeoutCancellationException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import redis.clients.jedis.args.ClientType
import redis.clients.jedis.Jedis
import redis.clients.jedis.params.ClientKillParams

class PoolTest {
    init {
        Files.createDirectories(logs)
    }

    /**
     * Gets a statement for "SELECT ? + 1" from the pool, so 41 gives 42.
     */
    private fun answer(k: URI, n: Int) =
        jdbc.get(k, "SELECT ? + 1").use {
            it.setInt(1, n)
            it.executeQuery().use { r -> r.next(); r.getInt(1) }
        }

    @Test
    fun `JDBC statements on MariaDB and SQLite reuse their connection`() {
        val file = Files.createTempFile("pool", ".db")
        for (k in listOf(URI("jdbc:mysql://127.0.0.1:3306/test?user=test&password=test&useSSL=false"), URI("jdbc:sqlite:$file"))) {
            assertEquals(42, answer(k, 41))
            assertEquals(8, answer(k, 7))
            // Two queries on one key must leave AdrpStat(1, 1, 0, 0) for MariaDB and SQLite alike.
            assertEquals(AdrpStat(1, 1, 0, 0), jdbc.stat[k])
        }
    }

    @Test
    fun `a Redis pipeline syncs on close, and a broken client is dropped`() {
        val k = URI("redis://127.0.0.1:6379/?connectTimeout=2000&socketTimeout=2000")
        redis.get(k).use { it.set("pool-test", "v") }
        val v = redis.get(k).use { it.get("pool-test") }
        // The reply can be read only after close has synced the pipeline.
        assertEquals("v", v.get())
        assertEquals(AdrpStat(1, 1, 0, 0), redis.stat[k])
        // Kills every other normal client on the server, the pooled one included; the next call
        // still gets "v" and the stat becomes AdrpStat(2, 1, 0, 1).
        Jedis("127.0.0.1", 6379).use { it.clientKill(ClientKillParams().type(ClientType.NORMAL).skipMe(ClientKillParams.SkipMe.YES)) }
        assertEquals("v", redis.get(k).use { it.get("pool-test") }.get())
        assertEquals(AdrpStat(2, 1, 0, 1), redis.stat[k])
    }

    @Test
    fun `HTTP requests with a length, chunked, reused and timed out`() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { x ->
            val body = x.requestBody.readBytes()
            // Sleeps 2 s, well past the 0.5 s timeout that the "slow" call uses.
            if (x.requestURI.query == "slow") Thread.sleep(2000)
            val out = "${x.requestMethod} ${x.requestURI} ${x.requestHeaders.getFirst("X-Test")} ${String(body)}".toByteArray()
            // A length of 0 makes the JDK server send the response chunked, so requests with a
            // body get a chunked reply and those without get a fixed length.
            x.sendResponseHeaders(200, if (body.isEmpty()) out.size.toLong() else 0)
            x.responseBody.use { it.write(out) }
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            fun call(q: String, body: String?, x: Double = 5.0) =
                HTTP[HttpRequest(URI("$base/p?$q"), listOf("X-Test: t"), body?.let { ByteBuffer.wrap(it.toByteArray()) }, x)]
                    .use { String(it.join().body.array()) }
            // The reply echoes method, URI, header and body, so an empty body leaves a trailing
            // space.
            assertEquals("GET /p?a=1 t ", call("a=1", null))
            assertEquals("POST /p?b=2 t hello", call("b=2", "hello"))
            // The HTTP pool's stat is keyed by "http:host:port", not by the URI.
            val k = "http:127.0.0.1:${server.address.port}"
            assertEquals(AdrpStat(1, 1, 0, 0), HTTP.stat[k])
            // A timeout surfaces as TimeoutCancellationException, and the stat becomes AdrpStat(1,
            // 0, 0, 1).
            assertThrows<TimeoutCancellationException> { call("slow", null, 0.5) }
            assertEquals(AdrpStat(1, 0, 0, 1), HTTP.stat[k])
        } finally {
            server.stop(0)
        }
    }
}
