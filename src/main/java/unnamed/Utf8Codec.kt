/*
 * Encodes and decodes UTF-8 into two preallocated buffers, an 80 KiB byte buffer and a 64K char
 * buffer. When the output does not fit, it falls back to freshly allocated results. When a shared
 * buffer is returned, it stays valid only until the next call on the same instance.
 */
package unnamed

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CharsetDecoder
import java.nio.charset.CharsetEncoder

import kotlin.text.Charsets

class Utf8Codec {
    val m: ByteBuffer = ByteBuffer.allocate(80 shl 10)
    val n: CharBuffer = CharBuffer.allocate(1 shl 16)
    val encoder: CharsetEncoder = Charsets.UTF_8.newEncoder()
    val decoder: CharsetDecoder = Charsets.UTF_8.newDecoder()

    fun encode(n: CharBuffer): ByteBuffer {
        val i = n.position()
        val result = encoder.reset().encode(n, m.cl(), true)
        if (result.isOverflow)
            // On overflow the input goes back to its starting position and is encoded whole by the
            // allocating encode.
            return encoder.reset().encode(n.apply { position(i) })
        if (!result.isUnderflow)
            result.throwException()
        return m.fl()
    }

    //o.position retain decoded position
    fun decode(o: ByteBuffer, size: Int): CharBuffer {
        val x = o.limit()
        o.limit(o.position() + size)
        try {
            // Input without a backing array that fits in m is first copied into m, which moves o
            // past the size bytes.
            val m = if (!o.hasArray() && o.remaining() <= this.m.capacity())
                this.m.cl().put(o).fl()
            else
                o
            val i = m.position()
            val result = decoder.reset().decode(m, n.cl(), true)
            if (result.isOverflow)
                // Output longer than 64K chars is decoded again from the saved position into a new
                // buffer.
                return decoder.reset().decode(m.apply { position(i) })
            if (!result.isUnderflow)
                result.throwException()
            return n.fl()
        } finally {
            o.limit(x)
        }
    }
}
