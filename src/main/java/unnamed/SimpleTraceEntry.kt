/*
 * Trace record that snapshots tlsAccounting counters on creation unless a phase is given; update
 * then turns them into deltas or adds them back.
 */
package unnamed

data class SimpleTraceEntry(@JvmField var n: String, @JvmField var cat: String, @JvmField var e: String? = null, var ts: Double = upTime(), var dur: Double = Double.NaN, var ph: Char? = null) {
    var a: Int
    var r: Int
    var w: Int
    private val acc:Accounting?
    var args : MutableMap<String,ByteArray>? = null
        private set
    init {
        // A phase means no snapshot; counters start at zero.
        if (ph != null) {
            acc = null
            a = 0
            r =  0
            w = 0
        } else {
            val counters = tlsAccounting.get()
            a = counters.a
            r = counters.r
            w = counters.w
            acc = counters
        }
    }

    operator fun set(k: String, v: Any?) {
        if (args == null) {
            args = HashMap()
        }
        // Values are stored pre-serialized as JSON bytes.
        args!![k] = JSON.writeValueAsBytes(v)
    }

    fun update() {
        acc?.let {
            // Delta since construction, e.g. r 10 then 25 gives 15.
            a = it.a - a
            r = it.r - r
            w = it.w - w
        }?:tlsAccounting.get().let {
            it.a += a; it.r += r; it.w += w
        }
    }

    /**
     * Counters and args are left out.
     */
    override fun toString() = "SimpleTraceEntry(n=$n, cat=$cat, e=$e, ts=$ts, dur=$dur, ph=$ph)"
}
