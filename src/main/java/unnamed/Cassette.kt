/*
 * Gathers per-thread profiling data. It puts byte-count callbacks into static fields of the socket
 * stream classes and keeps allocation, read and write totals per thread. It records contention
 * entries and wraps work in trace entries that are always committed. main prints each entry from
 * the given cassette files.
 */
package unnamed

import java.nio.file.Paths
import java.util.concurrent.locks.LockSupport
import java.util.function.ObjIntConsumer

private val eetop = unsafe.objectFieldOffset(
    Thread::class.java.getDeclaredField("eetop").apply { isAccessible = true }
)
internal val tlsAccounting: ThreadLocal<Accounting> = ThreadLocal.withInitial(::Accounting)
/**
 * For example, a UTC time of 3600 modulo a day and an uptime of 100 give an offset of 3500.
 */
internal val upTimeUtcOffset = utcTime() % 86400 - upTime()

/** Reads counters of the native thread structure at fixed offsets. */
internal fun tha(): Int {
    // Uses the long in Thread's eetop field as a native address.
    val address = unsafe.getLong(Thread.currentThread(), eetop)
    return (
        unsafe.getLong(address + 184) +
        unsafe.getLong(address + 96) -
        unsafe.getLong(address + 88)
    ).toInt()
}

private fun contention(duration: Double, o: Any?) {
    val buffer = CFR.current
    if (buffer.stack.isNotEmpty()) {
        (o ?: LockSupport.getBlocker(Thread.currentThread()))?.let {
            val n = it::class.simpleName.toString()
            // The entry's start is set duration before now, and it is added only when cf returns
            // non-null.
            buffer.cf(SimpleTraceEntry(n, "contention", null, upTime() - duration, duration))?.let { entry ->
                buffer += entry
            }
        }
    }
}

@Throws(ClassNotFoundException::class, NoSuchFieldException::class)
private fun setup(cls: String, cb: (Any, Int) -> Unit) {
    val field = Class.forName(cls).getDeclaredField("fn")
    // Uses unsafe to store cb, wrapped as an ObjIntConsumer, in the class's static fn field.
    unsafe.let { it.putObject(it.staticFieldBase(field), it.staticFieldOffset(field), ObjIntConsumer(cb)) }
}

private external fun setup0(threshold: Double)

@Throws(ClassNotFoundException::class, NoSuchFieldException::class)
fun setup(threshold: Double) {
    contention(threshold, null)
    setup0(threshold)
    setup("java.net.SocketInputStream", ::socketRead)
    setup("java.net.SocketOutputStream", ::socketWrite)
}

internal fun socketRead(o: Any, n: Int) {
    tlsAccounting.get().r += n
}

internal fun socketWrite(o: Any, n: Int) {
    tlsAccounting.get().w += n
}

inline fun <T> profiled(n: String, cat: String, e: String? = null, cb: SimpleTraceEntry.() -> T): T {
    val pf = SimpleTraceEntry(n, cat, e)
    try {
        return cb(pf)
    } catch (thrown: Throwable) {
        // Records the failure on the entry and rethrows it; finally commits the entry on both
        // paths.
        pf["failure"] = thrown.getSimpleString()
        throw thrown
    } finally {
        CFR.commitEvent(pf)
    }
}

fun intercept(pf: SimpleTraceEntry, v: Runnable): Runnable = Runnable {
    // Counters come from the thread that runs the wrapper, so a read total going from 10 to 25
    // adds 15 to pf.r.
    val acc = tlsAccounting.get()
    val startAllocs = acc.a
    val startReads = acc.r
    val startWrites = acc.w
    try {
        v.run()
    } finally {
        pf.a += acc.a - startAllocs
        pf.r += acc.r - startReads
        pf.w += acc.w - startWrites
    }
}

fun main(vararg args: String) {
    if (args.isEmpty()) {
        usage("fileName...")
    }
    for (n in args) {
        System.err.println(n)
        Paths.get(n).let {
            // Reads until next returns null and prints the second part of each pair.
            CassetteReader(it, 0.0).use { reader ->
                while(true) {
                    (reader.next() ?: break).second
                        .also { System.out.println(it) }
                }
            }
        }
    }
}
