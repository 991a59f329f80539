/*
 * Finds each start index in s where all words, each m chars long, appear back to back once each in
 * any order. Every m-char window becomes a Partition hashed with a base-31 polynomial. Per start,
 * the sum of n chunk hashes is compared to the sum of word hashes as a cheap filter. Only starts
 * that pass are checked exactly against the word counts in map.
 */
package leetcode.p30

class Solution {
    private var m = 0
    private var n = 0

    inner class Partition(private val ref: CharArray, val i: Int) {
        val hashCode: Int = hashCode(ref, i, m)

        override fun hashCode(): Int {
            return hashCode
        }

        override fun equals(other: Any?): Boolean {
            other as Partition
            for (k in 0 until m) {
                if (ref[i + k] != other.ref[other.i + k]) return false
            }
            return true
        }

        private fun hashCode(c: CharArray, i: Int, m: Int): Int {
            var res = 0
            for (j in i until i + m) {
                res = res * 31 + c[j].toInt()
            }
            return res
        }
    }

    private val map = HashMap<Partition, Int>()

    private lateinit var cache: Array<Partition>

    fun findSubstring(s: String, words: Array<String>): List<Int> {
        words.firstOrNull()?.let {
            m = it.length
            n = words.size
            // check if possible
            if (s.length < n * m) return listOf()
            map.clear()

            // cache all possible partitions
            val arr = s.toCharArray()
            // One partition per start that has m chars left; e.g. length 10 and m 3 give 8.
            cache = Array(s.length - (m - 1)) { i -> Partition(arr, i) }

            // initialise check output
            val raw = IntArray(s.length - (n * m - 1))
            // raw[i] sums the hashes of the n adjacent chunks from i; equal sums can still come
            // from different chunks, so this only filters.
            for (i in raw.indices) {
                var batch = 0
                for (j in 0 until n) {
                    batch += cache[i + j * m].hashCode
                }
                raw[i] = batch
            }

            // initialise reference output
            var ref = 0
            for (i in words) {
                val p = Partition(i.toCharArray(), 0)
                // doing this in case words are not distinct
                map.merge(p, 1) { prev, new -> prev + new }
                ref += p.hashCode
            }

            return raw.indices.filter { i -> if (raw[i] != ref) false else detailedAnalysis(i) }
        }
        return listOf()
    }

    private fun detailedAnalysis(index: Int): Boolean {
        val dup = HashMap(map)
        for (j in 0 until n) {
            // Each chunk uses up one count; a missing word or a count already at zero makes
            // compute yield null, failing the check.
            dup.compute(cache[index + j * m]) { _, v -> v?.let { if (it - 1 < 0) null else it - 1 } } ?: return false
        }

        return true
    }
}
