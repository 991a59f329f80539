/*
 * Runs io() on the decorator, bounded by u.timeout when that is finite. On failure it records the
 * exception's simple string under "failure" in pf and rethrows it through suppress with v::close.
 */
package unnamed

import java.nio.channels.ClosedChannelException

suspend fun Decorator.body(): HttpResponse {
    try {
        try {
            if (!isOpen()) {
                throw ClosedChannelException()
            }
            val timeout = u.timeout
            // The timeout is applied only when it is a finite value
            if (timeout.isInfinite() || timeout.isNaN()){
                return io()
            }
            return withTimeout(timeout) {
                io()
            }
        } catch (e: Throwable) {
            pf["failure"] = e.getSimpleString()
            throw e.suppress(v::close)
        }
    } finally {
        // Runs on success and on failure alike, so done and the r and w deltas in pf are always
        // set.
        done = upTime()
        pf.r = v.r - r
        pf.w = v.w - w
    }
}
