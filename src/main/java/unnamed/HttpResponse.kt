/*
 * Holds a status code, status text, headers and body buffer.
 */
package unnamed

import java.nio.ByteBuffer

data class HttpResponse(val code: Int, val status: String, val headers: Collection<String>, val body: ByteBuffer) {
}
