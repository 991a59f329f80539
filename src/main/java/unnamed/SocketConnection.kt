/*
 * Sends HTTP/1.1 requests over a non-blocking socket channel that is connected lazily. Invoking
 * the object connects on the first call: the address string is split on colons into a scheme key,
 * a host and an optional port, the socket is connected through reflective calls, wrapped in TLS
 * when the scheme is secure, and its read and write channels are kept in i and o. write needs o,
 * so it must come after invoke. r and w read zero until then.
 */
package unnamed

import io.ktor.network.selector.ActorSelectorManager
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
import kotlinx.coroutines.io.writeStringUtf8

class SocketConnection(val isa: String, val selector: ActorSelectorManager): AutoCloseable {
	/**
	 * Non-blocking mode is set here, before invoke hands the channel to the selector.
	 */
	private val channel = selector.provider.openSocketChannel().also { it.configureBlocking(false) }
	var upTime = upTime()
	lateinit var i: ByteReadChannel;private set
	lateinit var o: ByteWriteChannel;private set
	/**
	 * The byte totals are narrowed to Int, so they wrap once they pass Int.MAX_VALUE.
	 */
	val r get() = if (::i.isInitialized) i.totalBytesRead.toInt()
			else 0
	val w get() = if (::o.isInitialized) o.totalBytesWritten.toInt()
			else 0

	/**
	 * Request line, Host, the request's headers, Content-Length and body when there is one; then
	 * flushes.
	 */
	suspend fun write(u: HttpRequest) {
		// An empty raw path becomes "/", so a URI with no path still yields a request line such as
		// "GET / HTTP/1.1".
		val head = StringBuilder(u.method).append(' ').append(u.uri.rawPath.ifEmpty { "/" })
		u.uri.rawQuery?.let { head.append('?').append(it) }
		head.append(" HTTP/1.1\r\nHost: ").append(u.uri.authority).append("\r\n")
		for (h in u.headers) head.append(h).append("\r\n")
		u.body?.let { head.append("Content-Length: ").append(it.remaining()).append("\r\n") }
		o.writeStringUtf8(head.append("\r\n").toString())
		// The duplicate has its own position, so writing it leaves the caller's body buffer unread
		// and reusable.
		u.body?.let { o.writeFully(it.duplicate()) }
		o.flush()
	}

	override fun close() {
		channel.close()
	}
	fun isOpen() = channel.isOpen

	suspend operator fun invoke() = this@SocketConnection.also {
		// A connected channel is left as it is, and this is still returned, so calls like
		// conn().write(req) work every time.
		if (!channel.isConnected) {
			try {
				// For example, "key:host" uses the scheme's default port and "key:host:8080" uses
				// 8080; an unknown key throws.
				val parts = isa.split(':'); val scheme = schemes[parts[0]] ?: throw IllegalArgumentException(isa)
				val address = when (parts.size) {
					2 -> InetSocketAddress(parts[1], scheme.defaultPort)
					3 -> InetSocketAddress(parts[1], parts[2].toInt())
					else -> throw IllegalArgumentException(isa)
				}
				val socket = connect.callSuspend(constructor.call(channel, channel.socket(), selector), address)
				val ssocket = when (scheme.secure) {
	                false -> socket
	                true -> socket.tls(Dispatchers.Unconfined)
	            }
				i = ssocket.openReadChannel()
				// With autoFlush off, output stays buffered until the explicit flush in write.
				o = ssocket.openWriteChannel(autoFlush = false)
			} catch (e: InvocationTargetException) {
				// reflective calls wrap the real failure; rethrow it
				throw e.cause!!
			}
		}
	}
}
