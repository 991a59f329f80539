/*
 * Profile data: name, server flag, vpn string and socket addresses, plus functions supplying route
 * descriptors and building a tunnel.
 */
package unnamed

import java.net.InetSocketAddress

internal data class Profile(val name: String,
                            val server: Boolean,
                            val vpn: String,
                            val isas: Collection<InetSocketAddress>,
                            val rts: () -> Array<RouteDesc>,
                            val tun: (Int, RouteDesc, Array<RouteDesc>) -> BaseTunnel)
