/*
 * Data-class key of source and destination IPs and ports.
 */
package unnamed

internal data class RouteKey(val srcIp:Int, val srcPort:Int, val dstIp:Int, val dstPort:Int) {
    override fun toString() = format(srcIp, srcPort)+" -> "+format(dstIp, dstPort)
    /**
     * Port 0 prints as the bare IP, with no colon.
     */
    private fun format(ip:Int, x:Int) =if(x!=0){
        toIp(ip)+':'+x
    } else {
        toIp(ip)
    }
}
