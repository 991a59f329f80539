/*
 * Pairs a socket address with a seen value as a Double.
 */
package unnamed

import java.net.InetSocketAddress

internal data class Edge(val isa: InetSocketAddress,
                        val seen: Double)
