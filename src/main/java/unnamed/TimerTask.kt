package unnamed

import java.util.concurrent.DelayQueue
import java.util.concurrent.Delayed
import java.util.concurrent.TimeUnit

/**
 * Runs cb on the scheduler's thread delay seconds after the last reschedule, unless cancelled.
 */
class TimerTask(private val queue: DelayQueue<TimerTask>, val delay: Double, val cb: () -> Unit) : Delayed {
    @Volatile
    private var due = 0.0

    fun reschedule() {
        queue.remove(this)
        due = upTime() + delay
        queue.add(this)
    }

    fun cancel() {
        queue.remove(this)
    }

    override fun getDelay(unit: TimeUnit) = unit.convert((due - upTime()).toNano(), TimeUnit.NANOSECONDS)

    override fun compareTo(other: Delayed) = due.compareTo((other as TimerTask).due)
}
