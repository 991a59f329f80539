package crappy

import io.ktor.network.selector.ActorSelectorManager
import io.ktor.network.sockets.aSocket
import io.ktor.network.sockets.openReadChannel
import io.ktor.network.sockets.openWriteChannel
import java.net.InetSocketAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.io.copyAndClose
import kotlinx.io.core.use
import unnamed.CLog
import unnamed.toIsa

suspend fun main() {
    Thread.setDefaultUncaughtExceptionHandler { _, e ->
        CLog.error("uncaught exception: $e")
    }
    
    val selectorManager = ActorSelectorManager(Dispatchers.IO)
    val socketBuilder = aSocket(selectorManager).tcp()
    
    socketBuilder.bind(InetSocketAddress(9999)).use { s ->
        val whitelist = System.getProperty("forward.whitelist", "203.0.113.10 203.0.113.11").split(' ')
        val toConnectAddr = toIsa(System.getProperty("forward.target", "192.168.100.251:9999"))
        while (true) {
            val socket0 = s.accept()
            val addr = (socket0.remoteAddress as InetSocketAddress).hostString
            if (addr !in whitelist) {
                CLog.warn("deny $addr").also { socket0.close() }
                continue
            }
            val scope = selectorManager
            // Each client gets its own coroutine in the selector's scope, so a slow or stalled
            // pair never holds up the accept loop.
            with(scope) {
                launch {
                    val socket1 = socketBuilder.connect(toConnectAddr)
                    // The two copies run in opposite directions at once, and this block returns
                    // only when both have finished.
                    socket1.use { coroutineScope {
                        launch {
                            val r0 = socket0.openReadChannel()
                            val w1 = socket1.openWriteChannel()
                            // When the client stops sending, the write side toward the target is
                            // closed, so the target sees end of stream.
                            r0.copyAndClose(w1)
                        }
                        launch {
                            val r1 = socket1.openReadChannel()
                            val w0 = socket0.openWriteChannel()
                            r1.copyAndClose(w0)
                        }
                    } }
                }.invokeOnCompletion {
                    socket0.close()
                }
            }
        }
    }
}
