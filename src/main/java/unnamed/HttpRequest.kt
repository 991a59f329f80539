/*
 * Holds an HTTP request's method, URI, header lines, optional body and timeout.
 */
package unnamed

import java.net.URI
import java.nio.ByteBuffer

data class HttpRequest(val method: String,
                       val uri: URI,
                       val headers: Collection<String>,
                       val body: ByteBuffer?,
                       val timeout: Double) {
    /**
     * Picks the method from the body: null gives GET, anything else POST.
     */
    constructor(uri: URI,
                headers: Collection<String>,
                body: ByteBuffer?,
                timeout: Double): this(if (body == null) "GET" else "POST",
        uri, headers, body, timeout)
}
