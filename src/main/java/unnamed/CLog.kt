/*
 * Logs lines to the console and to an hourly file, adding ANSI-coloured level tags. Every instance
 * writes through one shared companion state, so the console, the open file and its hour stamp are
 * serialised by one lock.
 */
package unnamed

import java.nio.channels.SeekableByteChannel
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.OpenOption
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

val fmt: DateTimeFormatter = DateTimeFormatter.ofPattern("uuuuMMddHH").withZone(ZoneId.systemDefault())
val cLog = CLog()
val logs: Path = Paths.get("logs")

/**
 * If the file can't be found, this creates its parent directories and retries the open once.
 */
internal fun openByteChannel(file: Path, vararg options: OpenOption): SeekableByteChannel {
    return try {
        Files.newByteChannel(file, *options)
    } catch(e: NoSuchFileException) {
        Files.createDirectories(file.parent)
        Files.newByteChannel(file, *options)
    }
}

/**
 * Writes each line to the console and to the hourly file logs/<mainClassName>.<fmt>.log.
 */
open class CLog {
    fun log(level: Level, msg: String?, e: Throwable?) =
        writeln("${hrTime()} ${color(level, level.name)} $msg" + (e?.let { "\n" + it.stringify() } ?: ""))

    fun trace(msg: Any?) = log(Level.TRACE, msg?.toString(), null)

    fun info(msg: String) = log(Level.INFO, msg, null)

    fun warn(msg: String, e: Throwable? = null) = log(Level.WARN, msg, e)

    fun error(msg: String) = log(Level.ERROR, msg, null)

    /**
     * Indexes colors by ordinal, so a Level past the seventh constant would throw.
     */
    fun color(level: Level, s: String) = "\u001b[${colors[level.ordinal]}m$s\u001b[0m"

    fun writeln(s: String) = synchronized(CLog) {
        println(s)
        val hour = fmt.format(Instant.now())
        // Hour stamps are ten-digit year-month-day-hour strings, so the file rolls over when the
        // local hour changes.
        if (hour != fileHour) {
            file?.close()
            file = openByteChannel(logs.resolve("$mainClassName.$hour.log"), StandardOpenOption.CREATE, StandardOpenOption.APPEND)
            fileHour = hour
        }
        file!!.writeFully(encodeUTF8(s + "\n"))
    }

    /**
     * The companion is itself a CLog, so CLog.info(...) works statically while sharing these
     * fields.
     */
    companion object : CLog() {
        private val colors = intArrayOf(90, 37, 36, 32, 33, 31, 35)
        private var fileHour: String? = null
        private var file: SeekableByteChannel? = null
    }
}
