/*
 * Reads a file of zstd-compressed chunks and turns each packed event record into a JSON object
 * string paired with a shifted timestamp. Names chunks fill a table whose 16-bit keys follow
 * arrival order, and event fields store such keys instead of text. next() reads a new chunk only
 * once the payload buffer is used up. readNextChunk batches up to 256 events into a JSON array and
 * reports how far through the file reading has got.
 */
package unnamed

import com.fasterxml.jackson.core.JsonGenerator
import com.github.luben.zstd.Zstd
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.SeekableByteChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.HashMap
import java.util.StringJoiner

class CassetteReader(n: Path, val tsOffset: Double) : AutoCloseable {
    /**
     * Holds one compressed chunk; the 24-bit length field can reach nearly 16 MiB, so the check in
     * readChunk rejects anything over this 8 MiB capacity.
     */
    private val compressed = ByteBuffer.allocateDirect(8 shl 20)
    /**
     * An empty limit makes the first next() call read a chunk.
     */
    private val payload = ByteBuffer.allocateDirect(16 shl 20).apply { limit(0) }

    private val names = HashMap<Short, String>()

    private val ch: SeekableByteChannel = Files.newByteChannel(n, StandardOpenOption.READ)
    private val size = ch.size()

    override fun close() {
        ch.close()
    }

    // Chunk header: top byte is the chunk type, low 24 bits the compressed length.
    private fun readChunk(): ChunkType {
        val i = ch.readInt()
        val type = i ushr 24
        val length = i and 0xffffff
        val types = ChunkType.values()
        // Example: header 0x01000010 gives type 1 (TRACES) and length 16.
        if (type >= types.size || length > compressed.capacity())
            throw IOException("Malformed chunk header")
        ch.readFully(compressed.cl().apply { limit(length) }).fl()
        Zstd.decompress(payload.cl(), compressed)
        return types[type].also { payload.fl() }
    }

    private fun readName() = decodeUTF8(payload, payload.get().toUInt())

    private fun JsonGenerator.int(name: String) = writeNumberField(name, payload.getInt())
    private fun JsonGenerator.string(name: String) = writeStringField(name, names[payload.getShort()])

    private fun readValue() = decodeUTF8(payload, payload.getShort().toUInt())

    operator fun next(): Pair<Double, String>? {
        // Loops because a NAMES chunk leaves no event bytes behind, so reading continues until a
        // chunk supplies some.
        while (!payload.hasRemaining()) {
            if (ch.position() >= size) return null
            when (readChunk()) {
                ChunkType.NAMES -> while (payload.hasRemaining())
                    // The key is the current table size, so the first name gets key 0, the second
                    // key 1, and so on.
                    names[names.size.toUShortExact()] = readName()
                ChunkType.TRACES -> {}
            }
        }
        // The JSON keeps the raw "ts", while the returned value has tsOffset subtracted.
        var ts = Double.NaN
        val event = json {
            writeStartObject()
            val ph = payload.get()
            // A zero byte means the record has no phase, and the field is left out.
            if (ph != 0.toByte())
                writeStringField("ph", ph.toInt().toChar().toString())
            string("name")
            string("cat")
            int("a")
            int("r")
            int("w")
            string("tid")
            string("pid")
            ts = payload.getDouble()
            writeNumberField("ts", ts)
            ts -= tsOffset
            writeNumberField("dur", payload.getFloat())
            // Unsigned byte count; zero omits "args" entirely.
            val size = payload.get().toUInt()
            if (size != 0) {
                writeObjectFieldStart("args")
                for (i in 1..size) {
                    writeFieldName(names[payload.getShort()])
                    // Written raw, so the stored bytes must already be valid JSON.
                    writeRawValue(readValue())
                }
                writeEndObject()
            }
            writeEndObject()
        }
        return Pair(ts, event)
    }

    fun readNextChunk(filter: (Double) -> Boolean): Pair<Double, StringJoiner>? {
        val sj = StringJoiner(",", "[", "]")
        for (i in 0..255) {
            // Returns null only if no event could be read; a later end of file just ends the
            // batch.
            val (ts, e) = next() ?: return if (i < 1) null else break
            if (filter(ts)) sj.add(e)
        }
        // Events dropped by the filter still count toward the 256. Progress example: position 500
        // of size 1000 gives 0.5.
        return Pair(ch.position().toDouble() / size, sj)
    }
}
