/*
 * Pairs a DNS message with an InetSocketAddress, compared by value.
 */
package unnamed

import java.net.InetSocketAddress
import org.xbill.DNS.Message

internal data class ParcelDNS(val isa: InetSocketAddress, val message: Message)
