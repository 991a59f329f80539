package leetcode.p84

class Solution {


    fun largestRectangleArea(heights: IntArray): Int {

        TODO ()

    }

}
