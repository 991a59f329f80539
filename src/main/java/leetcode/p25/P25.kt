/*
 * Builds lists 1 to 9, reverses them in groups of several sizes and prints each result joined by
 * arrows.
 */
package leetcode.p25

import java.util.StringJoiner

private fun dump(head: ListNode?) {
    val sj = StringJoiner(" -> ")
    var n = head
    do {
        sj.add(n.toString())
        n = n!!.next
    } while (n != null)
    println(sj)
}

private fun buildList(size: Int): ListNode {
    val head = ListNode(1)
    var n = head
    // For size 1 the range 2..1 is empty, leaving a single node.
    for (i in 2..size) {
        n.next = ListNode(i)
        n = n.next!!
    }
    return head
}

fun main(args: Array<String>) {
    dump(Solution().reverseKGroup(buildList(9), 1))
    dump(Solution().reverseKGroup(buildList(9), 4))
    dump(Solution().reverseKGroup(buildList(9), 8))
    dump(Solution().reverseKGroup(buildList(9), 9))
    dump(Solution().reverseKGroup(buildList(9), 10))
}
