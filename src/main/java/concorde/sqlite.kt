package concorde

import java.sql.Connection

object sqlite {
    /**
     * Pooled connections to one file contend for its lock: each waits for it instead of failing
     * at once with SQLITE_BUSY.
     */
    fun new(connection: Connection): Connection =
        connection.apply { createStatement().use { it.execute("PRAGMA busy_timeout = 5000") } }
}
