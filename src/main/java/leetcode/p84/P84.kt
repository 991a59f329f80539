package leetcode.p84

fun main(args: Array<String>) {

    //histogram

}
