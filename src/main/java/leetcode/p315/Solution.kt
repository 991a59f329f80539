package leetcode.p315

class Solution {
    fun countSmaller(nums: IntArray): List<Int> {
        val positional = nums.map { Value(it) }
        // sortedBy is stable, so equal values keep their input order.
        val numerical = positional.sortedBy(Value::v)

        var prev: Value? = null
        for (value in positional) {
            prev?.nextP = value
            prev = value
        }
        prev = null
        for (value in numerical) {
            prev?.nextV = value
            prev = value
        }

        // first() throws on empty input.
        val head = positional.first()
        var i = 0

        // Walking in input order, each value is unlinked from the numerical order once counted, so
        // the values still before it there are the smaller ones to its right.
        val result = IntArray(nums.size)
        val start = Value(0).apply { nextV = numerical.first() }
        var p: Value? = head
        while (p != null) {
            var v = start
            var count = 0
            while (v.nextV !== p) {
                v = v.nextV!!
                count++
            }
            v.nextV = p.nextV
            result[i++] = count
            p = p.nextP
        }
        return result.asList()
    }

    /**
     * Equality and hashing use only v; the links are not compared.
     */
    data class Value(val v: Int) {
        var nextP: Value? = null
        var nextV: Value? = null
    }
}
