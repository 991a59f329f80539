package leetcode.p84

class Solution {


    fun largestRectangleArea(heights: IntArray): Int {

        // Bars on the stack rise; a lower bar closes each taller one, whose rectangle spans back to
        // the bar below it on the stack.
        val stack = ArrayDeque<Int>()
        var max = 0
        for (i in 0..heights.size) {
            val h = if (i < heights.size) heights[i] else 0
            while (stack.isNotEmpty() && heights[stack.last()] >= h) {
                val height = heights[stack.removeLast()]
                val left = if (stack.isEmpty()) -1 else stack.last()
                max = maxOf(max, height * (i - left - 1))
            }
            stack.addLast(i)
        }
        return max

    }

}
