package unnamed

import java.nio.channels.SeekableByteChannel
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.OpenOption
import java.nio.file.Path
import java.nio.file.Paths
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Formats instants as hour-resolution stamps in the system time zone.
 */
val fmt: DateTimeFormatter = DateTimeFormatter.ofPattern("uuuuMMddHH").withZone(ZoneId.systemDefault())!!
val cLog = CLog()
val logs: Path = Paths.get("logs")!!

internal fun openByteChannel(file: Path, vararg options: OpenOption): SeekableByteChannel {
    return (try {
        Files.newByteChannel(file, *options);
    } catch(e: NoSuchFileException) {
        // Creates the missing parent directories and retries once; a second failure propagates.
        Files.createDirectories(file.parent);
        Files.newByteChannel(file, *options);
    })!!
}
