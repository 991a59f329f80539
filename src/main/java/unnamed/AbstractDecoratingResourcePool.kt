/*
 * Pools AutoCloseable resources and hands each one out wrapped with a caller value. get reuses a
 * valid idle resource or creates one, decorate builds the returned T, and recycle takes the raw
 * resource back. Resources that fail validation are closed, counted as broken and never reused,
 * and the counters feed stat.
 */
package unnamed

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger

abstract class AbstractDecoratingResourcePool<T, U, V: AutoCloseable>
{
    private val resources = ConcurrentLinkedQueue<V>()

    abstract fun create(): V

    abstract fun decorate(v: V, u: U): T

    open fun validate(v: V) = true

    /**
     * Returns validate's verdict, and a throw counts as invalid. A close failure is attached to
     * the validation error as suppressed before one warning is logged.
     */
    private fun validateResource(v: V): Boolean
    {
        var e: Throwable? = null
        val valid = try
        {
            validate(v)
        }
        catch (exception: Throwable)
        {
            e = exception
            false
        }
        if (valid) return valid

        broken.incrementAndGet()
        try
        {
            v.close()
        }
        catch (ex: Throwable)
        {
            if (e != null) e.addSuppressed(ex)
            else e = ex
        }
        e?.let { CLog.warn("error validating resource", it) }
        return valid
    }

    operator fun get(u: U): T {
        // idle resources that fail validation are discarded until a valid one is found or the queue is empty
        while (true) {
            val idle = resources.poll() ?: return checkout(allocate(), u)
            if (validateResource(idle)) return checkout(idle, u)
        }
    }

    private fun checkout(v: V, u: U): T
    {
        val t: T
        try
        {
            t = decorate(v, u)
            inFlight.incrementAndGet()
        }
        catch (e: Throwable)
        {
            broken.incrementAndGet()
            // Nothing else holds v, so it is closed here.
            throw e.suppress(v::close)
        }
        return t
    }

    private val alloc = AtomicInteger()
    private val inFlight = AtomicInteger()
    private val broken = AtomicInteger()

    /**
     * Counters are read one at a time, so under concurrent use the snapshot need not be
     * consistent.
     */
    val stat get() =
        AdrpStat(alloc.get(), resources.size, inFlight.get(), broken.get())

    /**
     * inFlight drops even when validation fails, so each successful get needs exactly one matching
     * recycle.
     */
    fun recycle(v: V) {
        inFlight.decrementAndGet()
        if (validateResource(v))
            resources.add(v)
    }

    private fun allocate(): V {
        // Counted before create(), so allocations that throw still count.
        alloc.incrementAndGet()
        return create()
    }
}
