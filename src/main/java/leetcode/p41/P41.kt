package leetcode.p41

fun main(args: Array<String>) {

    //first missing positive

}
