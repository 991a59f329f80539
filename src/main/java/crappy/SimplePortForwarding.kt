/*
 * Accepts TCP connections on port 9999, rejects clients whose host string is not in a
 * space-separated whitelist property, and relays each admitted client to a target address from
 * another property. Each client gets a coroutine that connects to the target and runs two copy
 * coroutines, one per direction.
 */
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
            val client = s.accept()
            val addr = (client.remoteAddress as InetSocketAddress).hostString
            // The match is an exact string comparison on hostString, so a client passes only if
            // its host text equals an entry character for character.
            if (addr !in whitelist) {
                CLog.warn("deny $addr").also { client.close() }
                continue
            }
            with(selectorManager) {
                launch {
                    val target = socketBuilder.connect(toConnectAddr)
                    // coroutineScope waits for both copy directions, so use closes the target only
                    // after both streams have ended.
                    target.use { coroutineScope {
                        launch {
                            val fromClient = client.openReadChannel()
                            val toTarget = target.openWriteChannel()
                            fromClient.copyAndClose(toTarget)
                        }
                        launch {
                            val fromTarget = target.openReadChannel()
                            val toClient = client.openWriteChannel()
                            fromTarget.copyAndClose(toClient)
                        }
                    } }
                }.invokeOnCompletion {
                    // This handler runs on normal completion and on failure, including when
                    // connecting to the target throws, so the client socket is closed in every
                    // case.
                    client.close()
                }
            }
        }
    }
}
