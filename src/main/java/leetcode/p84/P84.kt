/*
 * Prints the largest rectangle area for a sample histogram.
 */
package leetcode.p84

fun main(args: Array<String>) {

    //histogram
    println(Solution().largestRectangleArea(intArrayOf(2, 1, 5, 6, 2, 3)))

}
