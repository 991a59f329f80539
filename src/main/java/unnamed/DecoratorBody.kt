package unnamed

import java.nio.channels.ClosedChannelException

suspend fun Decorator.body(): HttpResponse {
    try {
        try {
            if (!isOpen()) {
                throw ClosedChannelException()
            }
            val x = u.x
            // The timeout is applied only when it is a finite value
            if (x.isInfinite() || x.isNaN()){
                return io()
            }
            return withTimeout(x) {
                io()
            }
        } catch (e: Throwable) {
            pf["failure"] = e.getSimpleString()
            throw e.suppress(v::close)
        }
    } finally {
        // Runs whether io() returns, throws or times out, so done and the r and w differences are
        // always recorded.
        done = upTime()
        pf.r = v.r - r
        pf.w = v.w - w
    }
}
