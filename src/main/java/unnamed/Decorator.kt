package unnamed

/**
 * One checkout of a pooled SocketConnection for one request: await() runs body(), close returns
 * the connection to its pool and commits pf, once.
 */
abstract class Decorator(private val pool: SocketConnectionPool, val v: SocketConnection, val u: HttpRequest) : AsyncHttp {
    override val pf = SimpleTraceEntry("HTTP", "loading", ph = 'X').apply { set("uri", mask(u.uri)) }
    val r = v.r
    val w = v.w
    var done = Double.NaN
    private var closed = false

    abstract suspend fun io(): HttpResponse

    override fun isOpen() = !closed && v.isOpen()

    override suspend fun await() = body()

    override suspend fun cancel() {
        v.close()
        close()
    }

    override fun close() {
        if (closed) return
        closed = true
        pf.dur = done - pf.ts
        pool.recycle(v)
        CFR.commitEvent(pf)
    }
}
