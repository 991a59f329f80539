/*
 * Keeps one lazily built Redis connection pool per URI and lends out pipelines from it. Each
 * pipeline carries a trace entry and records connect time. Closing it returns its client to the
 * pool and commits the trace event. The per-URI stats come from each pool.
 */
package unnamed

import java.io.IOException
import java.net.URI
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import redis.clients.jedis.Client
import redis.clients.jedis.Pipeline

class MultiEntryRedisPipeline : MultiEntryStat<URI> {
    override val stat: Map<URI, AdrpStat>
        get() = map.mapValues { it.value.stat }

    fun get(k: URI): Pipeline {
        // computeIfAbsent builds at most one pool per URI, even under concurrent calls.
        val pool = map.computeIfAbsent(k, this::new)
        val pf = SimpleTraceEntry("Redis", "loading")
        return pool.get(pf)
    }

    private fun new(k: URI) = object : AbstractDecoratingResourcePool<Pipeline, SimpleTraceEntry, Client>() {

        val qs = k.rawQuery.parse()
        // The query must hold both timeouts as integers, or pool creation throws.
        val connectTimeout = qs.getValue("connectTimeout").toInt()
        val socketTimeout = qs.getValue("socketTimeout").toInt()

        override fun validate(v: Client): Boolean {
            // Broken clients fail without a network call; otherwise a PING must answer PONG.
            if (v.isBroken) return false
            v.ping()
            return v.statusCodeReply == "PONG"
        }

        override fun create(): Client {
            val v = Client(k.host, k.port)
            v.connectionTimeout = connectTimeout
            v.soTimeout = socketTimeout
            return v
        }

        override fun decorate(v: Client, u: SimpleTraceEntry) = object : Pipeline(), Resource {
            override val pf = u

            init {
                // Time elapsed since the trace entry was stamped.
                u["_connect"] = upTime() - u.ts
                client = v
            }

            // A pipeline whose client was swapped for the closed placeholder is no longer open
            override fun isOpen() = client != closedClient

            // Repeat closes do nothing once the placeholder is set; finally still recycles and
            // commits if flushing throws.
            override fun close() {
                if (isOpen()) {
                    try {
                        super.close()
                    } finally {
                        client = closedClient
                        recycle(v)
                        CFR.commitEvent(pf)
                    }
                }
            }
        }
    }

    private val map = ConcurrentHashMap<URI, AbstractDecoratingResourcePool<Pipeline, SimpleTraceEntry, Client>>()

    // Placeholder client for closed pipelines; any reconnect attempt fails
    private val closedClient = object : Client() {
        override fun connect() = throw IOException("closed")
    }

    /**
     * "a=1&b=2" gives {a=1, b=2}; a pair without '=' (or an empty string) throws, and later
     * duplicates win.
     */
    fun String.parse(): Map<String, String> = split('&').associate {
        val i = it.indexOf('=')
        if (i < 0) throw UnsupportedOperationException(this)
        URLDecoder.decode(it.substring(0, i), "utf-8") to URLDecoder.decode(it.substring(i + 1), "utf-8")
    }
}
