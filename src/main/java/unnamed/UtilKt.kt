/*
 * Holds top-level helpers used across the program: time parsing, formatting and alignment, exact
 * numeric conversions, NIO buffer chaining, per-thread AES-GCM and UTF-8 codecs, JSON output,
 * channel I/O with timeouts, JMX and JDWP setup, class scanning, address parsing and process
 * control. Several top-level values are looked up by reflection on JDK classes, so a failed lookup
 * fails this file's initialization. A daemon thread, ioTimer, takes due TimerTasks from scheduler
 * and runs their callbacks; channel timeouts schedule a task there that closes the channel. Codec
 * helpers return buffers owned by the calling thread's codec.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package unnamed

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.Version
import com.fasterxml.jackson.core.util.BufferRecyclers
import com.fasterxml.jackson.core.util.ByteArrayBuilder
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.databind.ser.std.StdSerializer
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import com.sun.jna.StringArray
import com.sun.tools.attach.VirtualMachine
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.io.PrintWriter
import java.io.StringWriter
import java.lang.management.ManagementFactory
import java.lang.reflect.InvocationTargetException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URI
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.channels.DatagramChannel
import java.nio.channels.FileChannel
import java.nio.channels.NetworkChannel
import java.nio.channels.ReadableByteChannel
import java.nio.channels.WritableByteChannel
import java.nio.file.DirectoryStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.rmi.registry.LocateRegistry
import java.rmi.server.RMIServerSocketFactory
import java.security.Key
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.DelayQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.management.remote.JMXConnectorServerFactory
import javax.management.remote.JMXServiceURL
import kotlin.concurrent.thread
import kotlin.io.copyTo
import kotlin.io.use
import kotlin.math.pow
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import jdk.internal.agent.Agent
import jdk.internal.vm.VMSupport
import jdk.nio.zipfs.ZipFileSystemProvider
import sun.management.jdp.JdpController
import sun.misc.Unsafe
import sun.nio.ch.FileChannelImpl
import sun.nio.ch.IOUtil
import sun.rmi.registry.RegistryImpl
import sun.rmi.server.UnicastServerRef

val HOME: Path = Paths.get(System.getProperty("user.home"))
/**
 * Reads the static singleton field of Unsafe, hence get(null).
 */
val unsafe: Unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe

/**
 * Matches one stack frame line and captures its indent and its last Class.method(source) part. For
 * example, "\tat a.b.C.m(C.kt:5)", once its tab becomes two spaces, condenses to "  C.m(C.kt:5)".
 * Frames whose text starts with < are left alone.
 */
private val ptCST = Regex("^(\\s+)at\\s+(?!<)(?:.+\\.)?(.+?\\..+?\\(.+?\\))$", RegexOption.MULTILINE)
/**
 * Both formatters read and write local time in the system zone, so utcTime(String) treats its
 * input as local time.
 */
private val fmtDateTime: DateTimeFormatter = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault())
private val fmtDateTimeSSS: DateTimeFormatter = DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss.SSS").withZone(ZoneId.systemDefault())
val nanoOffset: Long = System.nanoTime()
/**
 * A fixed offset in seconds, used only by alignLocalTime; it is not taken from the system zone
 * that the formatters use.
 */
private const val cachedZoneOffset = 28800
val mainClassName: String = System.getProperty("sun.java.command").substringBefore(' ')

/**
 * Lets rethrow replace an exception's message in place.
 */
private val msgRef = Throwable::class.java.getDeclaredField("detailMessage").apply { isAccessible = true }
/**
 * Doubles in this range hold integers exactly. toLongExact rejects everything outside it, NaN
 * included, since NaN compares false.
 */
private val safeRange = (-(2.0.pow(53) - 1))..(2.0.pow(53) - 1)
/**
 * Each thread gets its own codecs, since they keep a cipher, encoder state and reusable buffers.
 */
private val tlsAesGcm = ThreadLocal.withInitial { AesGcmCodec() }
private val tlsUTF8 = ThreadLocal.withInitial { Utf8Codec() }
/**
 * A Kotlin-aware mapper that writes any Throwable as its condensed stack trace string. It
 * separates successive root values written by one generator with a newline.
 */
val JSON: ObjectMapper =
    ObjectMapper()
        .registerKotlinModule()
        .registerModule(
            SimpleModule(
                "kt", Version.unknownVersion(),
                listOf(object : StdSerializer<Throwable>(Throwable::class.java) {
                    override fun serialize(
                        x: Throwable,
                        w: JsonGenerator,
                        sp: SerializerProvider
                    ) {
                        w.writeString(x.stringify())
                    }
                })
            )
        )
        .also { it.factory.setRootValueSeparator("\n") }
private val readInternal =
    FileChannelImpl::class.java.getDeclaredMethod("readInternal", ByteBuffer::class.java, Long::class.java).apply { isAccessible = true }
private val writeInternal =
    FileChannelImpl::class.java.getDeclaredMethod("writeInternal", ByteBuffer::class.java, Long::class.java).apply { isAccessible = true }
private val fPID = Class.forName("java.lang.ProcessImpl").getDeclaredField("pid").apply { isAccessible = true }
internal val scheduler = DelayQueue<TimerTask>()
/**
 * Runs each due task's callback on this single thread. A throwing callback is passed to the
 * uncaught handler, and the outer loop then starts taking tasks again, so the timer keeps running.
 */
private val schedulerThread =
    thread(isDaemon = true, name = "ioTimer") {
        val th = Thread.currentThread()
        while (true) {
            try {
                while (true)
                    scheduler.take().cb()
            } catch (e: Throwable) {
                th.uncaughtExceptionHandler.uncaughtException(th, e)
            }
        }
    }

/**
 * The default announcement target for jmxEnable, and the destination that route() is asked about
 * when no bind address is given.
 */
val defaultJmxIsa: InetSocketAddress =
    InetSocketAddress("192.168.100.250", 7095)

private inline fun <reified T : Any> field(n: String) =
    T::class.java.getDeclaredField(n).apply { isAccessible = true }

private inline fun <reified T : Any> method(n: String, vararg argTypes: Class<*>) =
    T::class.java.getDeclaredMethod(n, *argTypes).apply { isAccessible = true }

/**
 * Renders printStackTrace output without trailing whitespace. With condense, tabs become two
 * spaces and each frame is shortened by ptCST.
 */
fun Throwable.stringify(condense: Boolean = true) =
    StringWriter()
        .also { printStackTrace(PrintWriter(it)) }
        .toString()
        .trimEnd()
        .let { v ->
            if (condense)
                v
                    .replace("\t", "  ")
                    .replace(ptCST, "$1$2")
            else
                v
        }

/**
 * Picks the formatter by length, 19 for seconds or 23 with milliseconds, parses in the system zone
 * and returns epoch seconds with a millisecond fraction. Any other length throws
 * IllegalArgumentException.
 */
fun utcTime(x: String): Double =
    when (x.length) {
        19 -> fmtDateTime
        23 -> fmtDateTimeSSS
        else -> throw IllegalArgumentException(x)
    }
        .parse(x)
        .let(Instant::from)
        .toEpochMilli() / 1000.0

fun utcTime(): Double = System.currentTimeMillis() / 1000.0
/**
 * Seconds since this file's properties initialized, taken from the monotonic clock, so wall-clock
 * changes do not affect it.
 */
fun upTime(): Double = (System.nanoTime() - nanoOffset) / 1e9
/**
 * Formats epoch seconds with milliseconds; toMilli truncates, so a fraction of .2345 shows as
 * .234.
 */
fun hrTime(x: Double = utcTime()): String = fmtDateTimeSSS.format(Instant.ofEpochMilli(x.toMilli()))
fun hrTime(x: Long): String = fmtDateTime.format(Instant.ofEpochSecond(x))
/**
 * Rounds down to a multiple of n seconds on a grid shifted by cachedZoneOffset. For 100000 and n =
 * 86400: (100000 + 28800) / 86400 * 86400 - 28800 = 57600. Division truncates toward zero, so a
 * negative sum rounds up instead.
 */
fun Long.alignLocalTime(n: Int) =
    cachedZoneOffset
        .let { (this + it) / n * n - it }
/**
 * Truncates to whole seconds through toLongExact first, so NaN or a value beyond 2^53 throws.
 */
fun Double.alignLocalTime(n: Int) =
    toLongExact().alignLocalTime(n)

/**
 * On interruption, rethrows the same InterruptedException with msg as its message; Thread.sleep
 * has already cleared the interrupt flag by then.
 */
fun sleep(n: Double, msg: String): Boolean {
    try {
        Thread.sleep(n.toMilli())
        return true
    } catch (e: InterruptedException) {
        rethrow(e, msg)
    }
}

/**
 * Returns false when interrupted and leaves the interrupt flag cleared.
 */
fun sleep(n: Double) =
    try {
        Thread.sleep(n.toMilli()); true
    } catch (e: InterruptedException) {
        false
    }

/**
 * Overwrites the message by reflection, keeping the exception's type, stack trace and cause, then
 * throws that same object.
 */
fun rethrow(ex: Throwable, msg: String): Nothing {
    msgRef.set(ex, msg)
    throw ex
}

/**
 * Narrows the value and checks the round trip: 2^31 becomes Int.MIN_VALUE, which differs, so it
 * throws ArithmeticException.
 */
fun Long.toIntExact() =
    toInt()
        .also {
            if (it.toLong() != this)
                throw ArithmeticException(toString())
        }

/**
 * Accepts only 0..255 and returns the signed byte. 200 gives -56, whose unsigned value of 200
 * matches. 256 gives 0 and -1 gives 255; neither matches, so both throw.
 */
fun Int.toUByteExact() =
    toByte()
        .also {
            if (it.toUInt() != this)
                throw ArithmeticException(toString())
        }

/**
 * Applies the same check for 0..65535 and returns the signed Short.
 */
fun Int.toUShortExact() =
    toShort()
        .also {
            if (it.toUInt() != this)
                throw ArithmeticException(toString())
        }

fun Short.toUInt() = java.lang.Short.toUnsignedInt(this)
fun Byte.toUInt() = java.lang.Byte.toUnsignedInt(this)
/**
 * Converts seconds to milliseconds, truncated: 1.2345 gives 1234.
 */
fun Double.toMilli() = (this * 1e3).toLongExact()
/**
 * Converts seconds to nanoseconds in 100 ns steps, so the Double checked against safeRange is 100
 * times smaller than the result. For example, 4.0 gives 4e7, times 100 = 4000000000.
 */
fun Double.toNano() = (this * 1e7).toLongExact() * 100

fun Double.toLongExact() =
    if (this in safeRange)
        toLong()
    else
        throw ArithmeticException(toString())

/**
 * Returns the class's simple name plus the message in parentheses, or the bare name when the
 * message is null, e.g. IOException(closed).
 */
fun Throwable.getSimpleString() =
    simpleName() +
            message?.let { x -> "($x)" }.orEmpty()

/**
 * Throws for anonymous exception classes, whose KClass.simpleName is null.
 */
private fun Throwable.simpleName() =
    javaClass.kotlin.simpleName!!

suspend fun <T> withTimeout(x: Double, cb: suspend CoroutineScope.() -> T) =
    kotlinx.coroutines.withTimeout(x.toMilli(), cb)

suspend fun <T> withTimeoutOrNull(x: Double, cb: suspend CoroutineScope.() -> T) =
    kotlinx.coroutines.withTimeoutOrNull(x.toMilli(), cb)

/**
 * Waits up to v seconds and returns the exit code; otherwise it destroys the process and throws
 * TimeoutException.
 */
fun Process.waitOrDestroy(v: Double = 4.0) =
    if (waitFor(v.toNano(), TimeUnit.NANOSECONDS))
        exitValue()
    else
        destroy()
                .let { throw TimeoutException() }

/**
 * Looks the resource up through the current thread's context class loader; a missing resource
 * throws IOException naming it.
 */
fun res(name: String) =
    Thread.currentThread().contextClassLoader.getResourceAsStream(name) ?: throw IOException(name)

fun usage(msg: String): Nothing {
    System.err.println("usage: $mainClassName $msg")
    exitProcess(1)
}

/**
 * Runs cb; if cb throws, attaches that throwable to the receiver as suppressed instead of
 * propagating it, and returns the receiver.
 */
fun Throwable.suppress(cb: () -> Unit) =
    apply {
        try {
            cb()
        } catch (e: Throwable) {
            addSuppressed(e)
        }
    }

/**
 * A Path view of the working directory; null means the child inherits the current one.
 */
var ProcessBuilder.dir
    get() = directory()?.toPath()
    set(v) {
        directory(v?.toFile())
    }

/**
 * Splits on single spaces with no quoting, so "a  b" yields an empty argument between a and b.
 */
fun PB(x: String) =
    ProcessBuilder(x.split(' ')).inheritIO()

/**
 * These helpers return the receiver typed as itself, so calls chain, as in m.cl().put(x).fl() in
 * the codecs.
 */
fun <T : Buffer> T.rew(): T {
    rewind()
    return this
}

fun <T : Buffer> T.res(): T {
    reset()
    return this
}

fun <T : Buffer> T.cl(): T {
    clear()
    return this
}

fun <T : Buffer> T.fl(): T {
    flip()
    return this
}

fun newAesKey(): SecretKey =
    KeyGenerator.getInstance("AES").generateKey()

/**
 * Uses the calling thread's codec, so the returned buffer is that codec's shared output and is
 * overwritten by the thread's next encrypt or decrypt.
 */
fun encryptAesGcm(n: ByteBuffer, key: Key, nonce: ByteArray, aad: ByteArray? = null) =
    tlsAesGcm.get().encryptAesGcm(n, key, nonce, aad)

fun decryptAesGcm(n: ByteBuffer, key: Key, nonceSize: Int, aad: ByteArray? = null) =
    tlsAesGcm.get().decryptAesGcm(n, key, nonceSize, aad)

/**
 * Builds a fixed-size pool: core and maximum are both nThread and at most nABQ tasks wait. Further
 * submits go to the executor's rejection handler.
 */
fun newTPE(nThread: Int, nABQ: Int, n: String) =
    ThreadPoolExecutor(
        nThread, nThread, // num thread
        0L, TimeUnit.NANOSECONDS,
        ArrayBlockingQueue(nABQ), // max pending tasks
        NamedTF(n, true)
    )

/**
 * Returns the thread's shared byte buffer when the output fits, otherwise a new one.
 */
fun encodeUTF8(chars: CharBuffer): ByteBuffer =
    tlsUTF8.get().encode(chars)

/**
 * Decodes n bytes from m's position and copies them into a String, so the result outlives the
 * shared char buffer.
 */
fun decodeUTF8(m: ByteBuffer, n: Int = m.remaining()): String =
    tlsUTF8.get().decode(m, n).toString()

/**
 * Fills m from index 0 until it is full or read returns -1, and yields the total read. With size
 * 10 and reads of 6 and 4, the positions run 0, 6, 10; a read of length 0 then returns 0 and ends
 * the sequence.
 */
private fun InputStream.read0(m: ByteArray) =
    generateSequence(0) { pos ->
        val result = read(m, pos, m.size - pos)
        if (result > 0)
            pos + result
        else
            null
    }
        .last()

fun encodeUTF8(str: String): ByteBuffer =
    encodeUTF8(CharBuffer.wrap(str))

fun decodeUTF8(o: Path) =
    Files.newInputStream(o).use { decodeUTF8(it) }

fun decodeUTF8(o: InputStream): String {
    val m = tlsUTF8.get()
    // Reads into the thread codec's byte array; a count below its capacity means the whole stream
    // fit, and it is decoded in place.
    val n = o.read0(m.m.array())

    return if (n in 1 until m.m.capacity())
        m.decode(m.m.rew(), n).toString()
    else if (n != 0) {
        // A full array may mean more data remains. This stream starts at the array's capacity plus
        // the larger of the default buffer size and available(). It takes the full array, then
        // copies the rest of the input, and decodes with the allocating decoder.
        object : ByteArrayOutputStream(m.m.capacity() + maxOf(DEFAULT_BUFFER_SIZE, o.available())) {
            fun toByteBuffer(): ByteBuffer = ByteBuffer.wrap(buf, 0, count)
        }
            .also { it.write(m.m.array()) }
            .also { o.copyTo(it) }
            .toByteBuffer()
            .let { m.decoder.reset().decode(it).toString() }
    } else ""
}

fun json(cb: JsonGenerator.() -> Unit) =
    json0(cb)
        .let { decodeUTF8(it) }

/**
 * The generator is closed before copying, so its buffered output is flushed into builder. release
 * in finally hands builder's buffers back to the recycler, whether after the copy or after a
 * failure.
 */
fun json0(cb: JsonGenerator.() -> Unit): ByteBuffer {
    val builder = ByteArrayBuilder(BufferRecyclers.getBufferRecycler())
    return try {
        JSON.factory.createGenerator(builder)
            .use(cb)
        ByteBuffer.wrap(builder.toByteArray())
    } finally {
        builder.release()
    }
}

fun FileChannel.read0(m: ByteBuffer): Int {
    try {
        // Calls the internal read with -1 as its position argument; the reflective wrapper is
        // unwrapped so callers see the original exception.
        return readInternal.invoke(this, m, -1L) as Int
    } catch (e: InvocationTargetException) {
        throw e.cause!!
    }
}

fun FileChannel.write0(m: ByteBuffer): Int {
    try {
        return writeInternal.invoke(this, m, -1L) as Int
    } catch (e: InvocationTargetException) {
        throw e.cause!!
    }
}

fun Process.getPid() =
    fPID.getInt(this)

/**
 * Wraps cb in a TimerTask on scheduler; with schedule false, the task is created but reschedule is
 * not called.
 */
private fun setTimeout(delay: Double, schedule: Boolean = true, cb: () -> Unit): TimerTask {
    val task = TimerTask(scheduler, delay, cb)
    if (schedule) task.reschedule()
    return task
}

// closes the receiver if cb does not finish within x seconds
private inline fun <T> AutoCloseable.withTimeout(x: Double, cb: () -> T): T {
    // NaN or infinite seconds disable the timer. Otherwise, close runs on ioTimer if cb is still
    // running after x seconds, and finally cancels the task either way.
    val timer = x.takeIf { !it.isInfinite() && !it.isNaN() }
        ?.let { setTimeout(it, cb = this::close) }
    return try {
        cb()
    } finally {
        timer?.cancel()
    }
}

fun ReadableByteChannel.readInt(x: Double = Double.NaN): Int {
    val buffer = ByteBuffer.allocate(4)
    // Reads exactly four bytes and decodes them big-endian, ByteBuffer's default order.
    return readFully(buffer, x).getInt(0)
}

fun WritableByteChannel.writeFully(m: ByteBuffer, x: Double = Double.NaN) =
    withTimeout(x) {
        // Loops because write may take only part of m.
        while (m.hasRemaining()) {
            write(m)
        }
    }

fun ReadableByteChannel.readFully(m: ByteBuffer, x: Double = Double.NaN) =
    withTimeout(x) {
        while (m.hasRemaining()) {
            // A read of 0 bytes counts as end of stream, just as -1 does, so a non-blocking
            // channel without data throws EOFException.
            if (read(m) < 1) throw EOFException()
        }
        m
    }

fun <T : NetworkChannel> T.safeBind(isa: InetSocketAddress): T =
    try {
        bind(isa)
        this
    } catch (e: Throwable) {
        // On bind failure, use closes the channel and rethrows the bind error, adding any close
        // error to it as suppressed.
        use { throw e }
    }

fun route(isa: InetSocketAddress): InetAddress =
    DatagramChannel.open().use {
        it.connect(isa)
        (it.localAddress as InetSocketAddress).address
    }

/**
 * Starts an RMI registry and a JMX connector server on the bind address and announces the service
 * URL to isa through JDP. Callers are serialized on Agent's class object.
 */
fun jmxEnable(
    name: String = mainClassName,
    isa: InetSocketAddress = defaultJmxIsa,
    bind: InetAddress = route(isa)
) =
    synchronized(Agent::class.java) {
        if (isa.hostString.endsWith(".255"))
            throw IllegalArgumentException("JDP using broadcast address $isa won't work, why?")
        val addr = bind.hostAddress
        // Stubs handed out by RMI name this address, and JDP takes it as its source address.
        System.setProperty("java.rmi.server.hostname", addr)
        System.setProperty("com.sun.management.jdp.source_addr", addr)
        // Every RMI server socket built with this factory, the registry's and the connector's
        // alike, listens only on bind.
        val rmissf = RMIServerSocketFactory { port -> ServerSocket(port, 0, bind) }
        // Port 0 lets the system choose the registry port, which is then read back from the
        // registry's live reference.
        val registry =
            LocateRegistry.createRegistry(0, null, rmissf) as RegistryImpl
        val liveRef = (registry.ref as UnicastServerRef)
            .liveRef
        val port = liveRef.port
        val url = JMXServiceURL("service:jmx:rmi:///jndi/rmi://$addr:$port/jmxrmi")
        // As with the JDK's own agent, a client logs in as a user of the password file and gets the
        // rights the access file gives it.
        val conf = System.getProperty("java.home") + "/conf/management/"
        val env = mapOf(
            "jmx.remote.rmi.server.socket.factory" to rmissf,
            "jmx.remote.x.password.file" to System.getProperty("com.sun.management.jmxremote.password.file", conf + "jmxremote.password"),
            "jmx.remote.x.access.file" to System.getProperty("com.sun.management.jmxremote.access.file", conf + "jmxremote.access")
        )
        val server = JMXConnectorServerFactory.newJMXConnectorServer(url, env, ManagementFactory.getPlatformMBeanServer())
        server.start()
        JdpController.startDiscoveryService(isa.address, isa.port, name, url.toString())
        Jmx(bind, url, registry, server)
    }

/**
 * PID 0 reads the current VM's agent properties; any other PID attaches to that VM and detaches
 * afterwards. Returns the port after the last colon of the JDWP listener address, or -1 when none
 * is set.
 */
fun jdwpPort(PID: Int): Int {
    val s = if (PID != 0)
        VirtualMachine.attach(PID.toString())
            .let {
                try {
                    it.agentProperties.getProperty("sun.jdwp.listenerAddress")
                } finally {
                    it.detach()
                }
            }
    else
        VMSupport.getAgentProperties().getProperty("sun.jdwp.listenerAddress")
    return s?.substringAfterLast(':')?.toInt() ?: -1
}

fun open(fd: Int, n: String): FileChannel {
    // Wraps an already open descriptor number in a FileChannel, with n passed as its path.
    return FileChannelImpl.open(IOUtil.newFD(fd), n, true, true, false, null)
}

/**
 * A null name gives null; an unknown name throws from Enum.valueOf.
 */
@Suppress("UNCHECKED_CAST")
fun enumValueOf(x: Class<*>, n: String?) =
    n?.let { java.lang.Enum.valueOf(x as Class<out Enum<*>>, it) }

/**
 * Lists the classes directly in pkg, without subpackages, across every directory and jar resource
 * that holds it. The HashSet drops duplicates, and nested classes keep their $ names.
 */
fun scan(cl: ClassLoader, pkg: String): Collection<String> {
    val objs = HashSet<String>()
    val itt = cl.getResources((pkg + '.').replace('.', '/'))
    fun DirectoryStream<Path>.collectFrom() {
        val suffix = ".class"
        for (o in this) {
            val s = o.fileName.toString()
            if (s.endsWith(suffix)) {
                objs.add(pkg + '.' + s.substring(0, s.length - suffix.length))
            }
        }
    }
    val uris = object : Iterator<URI> {
        override fun hasNext() = itt.hasMoreElements()
        override fun next(): URI = itt.nextElement().toURI()
    }
    for (x in uris) {
        // A jar URI is opened as a zip filesystem, listed at the path after '!', then closed.
        if (x.scheme == "jar") {
            ZipFileSystemProvider().newFileSystem(x, emptyMap<String, Any>())
                .use { fs ->
                    fs.provider()
                        .newDirectoryStream(
                            fs.getPath(x.toString().substringAfter('!')),
                            { true }
                        )
                        .use { s ->
                            s.collectFrom()
                        }
                }
        } else Files.newDirectoryStream(Paths.get(x)).use { it.collectFrom() }
    }
    return objs
}

/**
 * Splits at the last colon, so only the part after it must parse as a port number.
 */
fun toIsa(hostPort: String) =
    InetSocketAddress(hostPort.substringBeforeLast(':'), hostPort.substringAfterLast(':').toInt())

/**
 * ushr keeps the top octet in 0..255 for a negative x, where shr would give a negative number.
 */
fun toIp(x: Int) = "${x ushr 24}.${x shr 16 and 255}.${x shr 8 and 255}.${x and 255}"

/**
 * Requires exactly four parts, each in 0..255 through toUByteExact; the fold shifts the running
 * total left by one octet per part.
 */
fun toIp(s: String): Int =
    s.split('.')
        .also { if (it.size != 4) throw IllegalArgumentException(s) }
        .fold(0) { a, b -> (a shl 8) or b.toInt().toUByteExact().toUInt() }

// an age in seconds, shortened to its largest unit
fun seen(t: Double) =
    when {
        // For example, 5400 is not below 3600 but is below 86400, so it shows as 1.5h.
        t < 60 -> "%.1fs".format(t)
        t < 3600 -> "%.1fm".format(t / 60)
        t < 86400 -> "%.1fh".format(t / 3600)
        else -> "%.1fd".format(t / 86400)
    }

/**
 * Draws each character uniformly from 26 lowercase letters and 10 digits.
 */
fun randomString(n: Int) =
    String(CharArray(n) { "abcdefghijklmnopqrstuvwxyz0123456789"[kotlin.random.Random.nextInt(36)] })

// runs cmd through sh; with check, a non-zero exit code throws
fun shell(check: Boolean, cmd: String) =
    ProcessBuilder("sh", "-c", cmd).inheritIO().start().waitOrDestroy()
        .also { if (check && it != 0) throw IOException("$cmd: exit code $it") }

// a process that is not root runs itself again under sudo; execvp returns only on failure
fun <T> sudo(cb: () -> T): T {
    if (Native.geteuid() != 0) {
        val jvm = ManagementFactory.getRuntimeMXBean()
        // Rebuilds the current command: this JVM's java binary, its input arguments and class
        // path, then the main class and its arguments split at spaces.
        val cmd = listOf("sudo", System.getProperty("java.home") + "/bin/java") + jvm.inputArguments +
                listOf("-cp", jvm.classPath) + System.getProperty("sun.java.command").split(' ')
        Native.execvp("sudo", StringArray(cmd.toTypedArray()))
    }
    return cb()
}
