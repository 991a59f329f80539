/*
 * Prints the longest palindromic substring of a fixed sample string.
 */
package leetcode.p5

fun main() {

    val s = "abaaaa"
    println(Solution().longestPalindrome(s))
}
