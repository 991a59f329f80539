package unnamed

internal class RouteDesc(val ipx:String, val rts:IntArray?=null):Comparable<RouteDesc> {
    val ip:Int
    val mask:Int
    init {
        val parts = ipx.split('/')
        ip = toIp(parts[0])
        // Prefix length becomes a high-bit mask, e.g. /24 gives -1 shl 8 = 0xFFFFFF00; shifted as a
        // Long so that /0 gives 0.
        mask = (-1L shl (32 - parts[1].toInt())).toInt()
    }
    override fun toString() = buildString {
        append(ipx).append('(')
        append(rts?.joinToString{toIp(it)}?:"internal route")
        append(')')
    }

    /**
     * Reversed order sorts larger masks, meaning longer prefixes, first.
     */
    override fun compareTo(other:RouteDesc) = other.mask.compareTo(mask)
    /**
     * True when every bit under the mask matches the network address.
     */
    fun contains(ip:Int) = (ip xor this.ip) and mask == 0
}
