/*
 * Singly linked list node holding an int value and a next link.
 */
package leetcode.p23;

class ListNode {
    int val;
    ListNode next;
}
