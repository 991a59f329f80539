/*
 * Pairs a route key with a vpn address, node and last-seen time.
 */
package unnamed

import java.nio.ByteBuffer

internal data class RouteValue(val k:RouteKey, val vpn:Int, val v:Node, var seen:Double){
    /**
     * vpn as four big-endian bytes.
     */
    val bytes = ByteBuffer.allocate(4).putInt(vpn).array()
    val uplink:Int get() {
        return v.uplink.also {
            // An uplink past the node's last edge index throws RouteException.
            if (it > v.edges.lastIndex)
                throw RouteException(k, toString("disconnected"))
        }
    }
    override fun toString() = toString(v.uplink)
    fun toString(m:Any?) = "$k using ${toIp(vpn)}(uplink $m, ${seen(upTime() - seen)})"
}
