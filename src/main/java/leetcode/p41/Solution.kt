/*
 * Marks values 1..size present in a bit set; the first clear bit from 1 is the smallest missing
 * positive.
 */
package leetcode.p41

import java.util.BitSet

class Solution {

    fun firstMissingPositive(nums: IntArray): Int {

        val set = BitSet(nums.size)

        nums.forEach { if(1 <= it && nums.size >= it) set.set(it)}

        return set.nextClearBit(1)


    }


}
