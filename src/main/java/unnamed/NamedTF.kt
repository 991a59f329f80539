/*
 * Thread factory naming threads name-1, name-2 and so on from an atomic counter, in the
 * constructing thread's group, optionally as daemons.
 */
package unnamed

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

open class NamedTF(val name: String, val daemon: Boolean) : ThreadFactory {
    val group: ThreadGroup = Thread.currentThread().threadGroup
    val serialNumber = AtomicInteger(1)

    override fun newThread(cb: Runnable) = Thread(group, cb, newName()).apply { if (daemon) isDaemon = true }

    open fun newName(): String = "$name-${serialNumber.getAndIncrement()}"
}
