/*
 * Reverses a linked list in groups of k nodes and leaves a final short group in order. takeK finds
 * each group's last node, and reverse flips the group and returns the node after it. reverseKGroup
 * links each group after the previous tail.
 */
package leetcode.p25

class Solution {
    private fun takeK(k: Int, head: ListNode): Pair<ListNode, ListNode?> {
        var x: ListNode = head
        for (i in 1 until k) {
            // A null tail means fewer than k nodes remain, so that group stays unreversed.
            x = x.next ?: return head to null
        }
        return head to x
    }

    private fun reverse(head: ListNode, tail: ListNode): ListNode? {
        val nn = tail.next
        var prev = head
        var next = prev.next!!
        while (true) {
            val n = next.next
            next.next = prev
            prev = next
            if (next == tail) {
                head.next = null
                return nn
            }
            next = n!!
        }
    }

    fun reverseKGroup(head: ListNode?, k: Int): ListNode? {
        var aHead: ListNode? = null
        var aTail: ListNode? = null

        if (k == 1) {
            return head
        }

        var next = head
        while (next != null) {
            val (a, b) = takeK(k, next)
            next = b?.let {
                reverse(a, it)
            }
            if (aHead == null) {
                aHead = b ?: a
            }
            aTail?.next = b ?: a
            // After reversal the old head a is the group's tail.
            aTail = a
        }

        return aHead
    }
}
