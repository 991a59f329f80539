package unnamed

/**
 * Events of one thread: its own thread adds them, the CFR thread drains them. Entries past capacity
 * are dropped until the next drain.
 */
class ThreadEventBuffer(private val capacity: Int) {
    /** Open guest-language calls, touched only by the owning thread. */
    val stack = ArrayList<SimpleTraceEntry>()
    private val pending = ArrayList<SimpleTraceEntry>()

    /** Commits o: an entry still without a duration ends now, and its counters become deltas. */
    @Synchronized
    operator fun plusAssign(o: SimpleTraceEntry) {
        if (o.dur.isNaN()) o.dur = upTime() - o.ts
        o.update()
        if (pending.size < capacity) pending.add(o)
    }

    @Synchronized
    fun drain(): Array<SimpleTraceEntry>? =
        if (pending.isEmpty()) null
        else pending.toTypedArray().also { pending.clear() }

    /** A contention entry is kept only when it began inside the innermost open call. */
    fun cf(o: SimpleTraceEntry): SimpleTraceEntry? =
        o.takeIf { it.ts >= stack.last().ts }
}
