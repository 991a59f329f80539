package leetcode.p224

fun main(args: Array<String>) {
    // Prints 57, then -4.
    val calculate = Solution().calculate("(56-(1-2))")
    println(calculate)

    val calculate1 = Solution().calculate("1-(5)")
    println(calculate1)
}
