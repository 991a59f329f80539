package unnamed

import io.ktor.network.selector.ActorSelectorManager
import io.ktor.network.sockets.Socket
import io.ktor.network.sockets.openReadChannel
import io.ktor.network.sockets.openWriteChannel
import io.ktor.network.tls.tls
import java.lang.reflect.InvocationTargetException
import java.net.InetSocketAddress
import java.nio.channels.SocketChannel
import kotlin.reflect.full.callSuspend
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.io.ByteReadChannel
import kotlinx.coroutines.io.ByteWriteChannel

class SocketConnection(val isa: String, val selector: ActorSelectorManager): AutoCloseable {
	/**
	 * Registering a blocking channel with a selector throws, so non-blocking mode is set up front.
	 */
	private val channel = selector.provider.openSocketChannel().also { it.configureBlocking(false) }
	var upTime = upTime()
	lateinit var i: ByteReadChannel;private set
	lateinit var o: ByteWriteChannel;private set
	/**
	 * Counters read 0 before connecting; totals above Int.MAX_VALUE wrap when narrowed.
	 */
	val r inline get() = if (::i.isInitialized) i.totalBytesRead.toInt()
			else 0
	val w inline get() = if (::o.isInitialized) o.totalBytesWritten.toInt()
			else 0

	override fun close() {
		channel.close()
	}
	fun isOpen() = channel.isOpen

	/**
	 * Connects only on the first call; later calls return this unchanged.
	 */
	suspend operator fun invoke() = this@SocketConnection.also {
		if (!channel.isConnected) {
			try {
				// Address form is scheme:host or scheme:host:port; an unknown scheme or other part
				// count throws.
				val ks = isa.split(':'); val scheme = schemes[ks[0]] ?: throw IllegalArgumentException(isa)
				val address = when (ks.size) {
					2 -> InetSocketAddress(ks[1], scheme.n)
					3 -> InetSocketAddress(ks[1], ks[2].toInt())
					else -> throw IllegalArgumentException(isa)
				}
				val socket = connect.callSuspend(constructor.call(channel, channel.socket(), selector), address) as Socket
				val ssocket = when (scheme.secure) {
	                false -> socket
	                true -> socket.tls(Dispatchers.Unconfined)
	            }
				i = ssocket.openReadChannel()
				// Writes stay buffered until the caller flushes.
				o = ssocket.openWriteChannel(autoFlush = false)
			} catch (e: InvocationTargetException) {
				// reflective calls wrap the real failure; rethrow it
				throw e.cause!!
			}
		}
	}
}
