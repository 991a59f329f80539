package leetcode.p41

fun main(args: Array<String>) {

    //first missing positive
    println(Solution().firstMissingPositive(intArrayOf(3, 4, -1, 1)))

}
