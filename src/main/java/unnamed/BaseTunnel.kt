/*
 * Wraps a FileChannel that subclasses supply as a tunnel: reads, writes and close all delegate to
 * it, and construction sorts the caller's route array in place.
 */
package unnamed

import java.nio.ByteBuffer
import java.nio.channels.FileChannel

internal abstract class BaseTunnel(val vpn: RouteDesc, val rts: Array<RouteDesc>): AutoCloseable {

    init {
        rts.sort()
    }

    open fun write(x: ByteBuffer): Int = fc.write0(x)

    open fun read(x: ByteBuffer): Int = fc.read0(x)
    
    override fun close() {
        fc.close()
    }

    abstract val fc: FileChannel
}
