package unnamed

import java.nio.ByteBuffer
import java.nio.channels.FileChannel

abstract class BaseTunnel(val vpn: RouteDesc, val rts: Array<RouteDesc>): AutoCloseable {

    init {
        // Sorts the caller's array in place, so the caller sees the new order.
        rts.sort()
    }

    open fun write(x: ByteBuffer): Int = write0(fc, x)

    open fun read(x: ByteBuffer): Int = read0(fc, x)
    
    override fun close() {
        fc.close()
    }

    abstract val fc: FileChannel
}
