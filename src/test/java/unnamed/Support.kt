package unnamed

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.time.Instant

internal fun logFile() = logs.resolve("$mainClassName.${fmt.format(Instant.now())}.log")

internal fun logSize() = logFile().let { if (Files.exists(it)) Files.size(it) else 0L }

/** What was logged after byte offset from, once it holds text or 10 s have passed. */
internal fun awaitLog(from: Long, text: String): String {
    val deadline = upTime() + 10
    while (true) {
        val s = Files.readAllBytes(logFile()).let { String(it, from.toInt(), it.size - from.toInt()) }
        if (text in s || upTime() > deadline) return s
        sleep(0.05)
    }
}

/** What cb prints to System.out. */
internal fun captured(cb: () -> Unit): String {
    val old = System.out
    val m = ByteArrayOutputStream()
    System.setOut(PrintStream(m, true))
    try {
        cb()
    } finally {
        System.setOut(old)
    }
    return m.toString()
}

/** Runs a program's main as the JVM starts it. */
internal fun runMain(cls: String, vararg args: String) {
    Class.forName(cls).getMethod("main", Array<String>::class.java).invoke(null, args)
}
