package unnamed

import java.io.EOFException
import java.io.IOException
import kotlinx.coroutines.io.readPacket
import kotlinx.coroutines.io.readUTF8Line
import kotlinx.io.core.ByteReadPacket
import kotlinx.io.core.buildPacket
import kotlinx.io.core.readByteBuffer

class SocketConnectionPool(val connection: MultiEntryCastratedHttpLikeConnection, private val k: String) :
    AbstractDecoratingResourcePool<AsyncHttp, HttpRequest, SocketConnection>() {

    override fun validate(v: SocketConnection): Boolean {
        return if (v.isOpen()) {
            val newUpTime = upTime()
            val upTimeDelta = newUpTime - v.upTime
            if (upTimeDelta < 40) {
                v.upTime = newUpTime
                true
            } else false
        } else false
    }

    override fun create(): SocketConnection =
        SocketConnection(k, connection.selector)

    suspend fun SocketConnection.readLine() =
        i.readUTF8Line() ?: throw EOFException()

    /**
     * Suspends until the next http chunk is read and returns it's data.
     * Returns null on the last (zero-size) chunk.
     * Throws if the chunk size is missing or not a number,
     * or if the chunk terminator is missing or not the empty-line control characters.
     */
    suspend fun SocketConnection.readHttpChunk(): ByteReadPacket? {
        val chunkSize = readLine()
            .toInt(16)
        val chunkData = if (chunkSize == 0) null
        else i.readPacket(chunkSize)
        val chunkTerminator = readLine()
        if (chunkTerminator.isNotEmpty())
            throw IOException(chunkTerminator)
        return chunkData
    }

    /** Returns the content length from the headers, or -1 for a chunked body. */
    private fun parseContentLength(headers: Collection<String>): Int {
        val contentLengthPrefix = "Content-Length: "
        headers.forEach { header ->
            when {
                header.startsWith(contentLengthPrefix, true) ->
                    return header.substring(contentLengthPrefix.length).toInt()
                header.equals("Transfer-Encoding: chunked", true) -> return -1
            }
        }
        throw IOException("missing contentLength")
    }

    /**
     * Suspends until a valid http response is read and returned.
     * Throws exceptions if parts of the http response are in an invalid format or missing.
     */
    suspend fun SocketConnection.readHttpResponse(): HttpResponse {
        val statusLine = readLine()
        val (version, status, reason) = statusLine.split(' ', limit = 3)

        if (version != "HTTP/1.1")
            throw IOException(statusLine)

        val headers = ArrayList<String>()
        do {
            val headerLine = readLine()
            if (headerLine.isEmpty())
                break
            else headers += headerLine
        } while (true)

        val contentLength = parseContentLength(headers)

        val body =
            if (contentLength < 0) buildPacket {
                do {
                    val chunk = readHttpChunk() ?: break
                    writePacket(chunk)
                } while (true)
            }
            else
                i.readPacket(contentLength)
        return HttpResponse(status.toInt(), reason, headers, body.readByteBuffer())
    }

    override fun decorate(v: SocketConnection, u: HttpRequest): AsyncHttp =
        object : Decorator(this, v, u) {
            override suspend fun io(): HttpResponse {
                v()
                v.write(u)
                return v.readHttpResponse()
            }
        }
}
