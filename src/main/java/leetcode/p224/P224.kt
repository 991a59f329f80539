/*
 * Prints the calculator's results for two sample parenthesized expressions.
 */
package leetcode.p224

fun main(args: Array<String>) {
    println(Solution().calculate("(56-(1-2))"))

    println(Solution().calculate("1-(5)"))
}
