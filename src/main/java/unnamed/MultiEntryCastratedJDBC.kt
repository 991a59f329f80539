/*
 * Keeps one lazily created connection pool per URI and hands out prepared statements on pooled
 * connections. get finds or creates the URI's pool, then passes it a trace entry holding the SQL
 * plus the SQL text, and decorate prepares the statement. Callers must close each statement, since
 * close is what recycles the connection and commits the trace entry.
 */
package unnamed

import concorde.sqlite
import java.net.URI
import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.util.concurrent.ConcurrentHashMap

open class MultiEntryCastratedJDBC : MultiEntryStat<URI> {
    /**
     * Builds a new map on each read, a snapshot of per-URI stats.
     */
    override val stat: Map<URI, AdrpStat>
        get() = map.mapValues { it.value.stat }

    open fun newConnection(k: URI): Connection {
        val n = k.toString()
        // Only URLs starting with jdbc:sqlite: get wrapped by sqlite.new; others return the driver
        // connection as is.
        return DriverManager.getConnection(n).let { if (n.startsWith("jdbc:sqlite:")) sqlite.new(it) else it }
    }

    fun get(k: URI, sql: String): PreparedStatement {
        return map
            .computeIfAbsent(k, this::new)
            .get(
                SimpleTraceEntry("SQL", "loading").apply { set("SQL", sql) }
                        to sql
            )
    }

    private val map =
        ConcurrentHashMap<URI, AbstractDecoratingResourcePool<PreparedStatement, Pair<SimpleTraceEntry, String>, Connection>>()

    // One pool per URI; each checkout prepares the statement on a pooled connection
    private fun new(k: URI) =
        object :
            AbstractDecoratingResourcePool<PreparedStatement, Pair<SimpleTraceEntry, String>, Connection>() {
            override fun create(): Connection {
                return newConnection(k)
            }

            override fun validate(v: Connection): Boolean {
                // Under JDBC, a timeout of 0 means no time limit on the check.
                return v.isValid(0)
            }

            override fun decorate(v: Connection, u: Pair<SimpleTraceEntry, String>): PreparedStatement {
                val statement = v.prepareStatement(u.second)
                return object : PreparedStatement by statement, Resource {
                    override val pf: SimpleTraceEntry
                    override fun close() {
                        // The isOpen guard stops a second close from recycling the same connection
                        // again.
                        if (isOpen()) {
                            try {
                                statement.close()
                            } finally {
                                // In finally, so recycling and the event commit happen even if
                                // closing the statement throws.
                                recycle(v)
                                CFR.commitEvent(pf)
                            }
                        }
                    }

                    override fun isOpen(): Boolean {
                        return !statement.isClosed
                    }

                    override fun toString() = statement.toString()

                    init {
                        val s = u.first
                        // Time from the trace entry's creation in get until the statement is
                        // prepared.
                        s["_connect"] = upTime() - s.ts
                        pf = s
                    }
                }
            }
        }
}
