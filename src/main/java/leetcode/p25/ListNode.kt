/*
 * Singly linked list node whose toString prints only its value.
 */
package leetcode.p25

class ListNode(private val `val`: Int) {
    var next: ListNode? = null
    override fun toString(): String {
        return "" + `val`
    }
}
