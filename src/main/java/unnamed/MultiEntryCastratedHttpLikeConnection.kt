/*
 * Keeps one SocketConnectionPool per scheme-plus-authority key and serves AsyncHttp requests from
 * it. stat reports each pool's stat by that key.
 */
package unnamed

import io.ktor.network.selector.ActorSelectorManager
import java.util.concurrent.ConcurrentHashMap

class MultiEntryCastratedHttpLikeConnection(val selector: ActorSelectorManager) : MultiEntryStat<String> {
    private val map = ConcurrentHashMap<String, AbstractDecoratingResourcePool<AsyncHttp, HttpRequest, SocketConnection>>()

    override val stat
        get() = map.mapValues { it.value.stat }

    operator fun get(req: HttpRequest): AsyncHttp {
        val s = req.uri.scheme + ':' + req.uri.authority
        // computeIfAbsent is atomic on ConcurrentHashMap, so concurrent callers create at most one
        // pool per key.
        return map.computeIfAbsent(s, this::newPool).get(req)
    }

    private fun newPool(k: String) = SocketConnectionPool(this, k)
}
