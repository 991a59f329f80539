package unnamed

import java.net.InetSocketAddress

private data class Edge(val isa: InetSocketAddress,
                        val seen: Double)
