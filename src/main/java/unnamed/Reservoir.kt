package unnamed

import kotlin.random.Random

// Keeps a uniform random sample of at most [size] of the offered items
class Reservoir<T>(val size: Int) {
    private val objs = ArrayList<T>(size)

    var i = 0
        private set

    fun plusAssign(o: T) {
        val i = this.i++
        if (i < size) {
            objs.add(o)
        } else {
            // With size 3, the fifth item replaces a random slot with probability 3/5.
            val j = Random.nextInt(this.i)
            if (j < size) objs[j] = o
        }
    }

    fun drain(): Collection<T> {
        val list = ArrayList(objs)
        // Resetting the count restarts sampling from empty.
        i = 0
        objs.clear()
        return list
    }
}
