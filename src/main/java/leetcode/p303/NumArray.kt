/*
 * Answers range sums in constant time after one pass that stores prefix sums.
 */
package leetcode.p303

class NumArray(val nums: IntArray) {

    // prefix sums of nums
    private val cached = IntArray(nums.size).let { arr ->
        var i = 0
        nums.forEachIndexed { k, v ->
            i += v
            arr[k] = i
        }
        arr
    }

    fun sumRange(i: Int, j: Int): Int {
        // Subtracting cached[i] also removes nums[i], so it is added back; e.g. [2,3,4], i=1, j=2:
        // 9-5+3=7.
        return cached[j] - cached[i] + nums[i]
    }

}
