// p4's Solution is package-private, so this test lives in its package
package leetcode.p4

import leetcode.p102.Solution.TreeNode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/**
 * Each test builds a fresh Solution from its problem's package and compares its results with known
 * answers; only p4's Solution is used without its package name.
 */
class LeetcodeTest {
    @Test
    fun p4() {
        // Odd total length: the merged values 1, 2, 3 have the single middle value 2.
        assertEquals(2.0, Solution().findMedianSortedArrays(intArrayOf(1, 3), intArrayOf(2)))
        // Even total length: the merged values 1, 2, 3, 4 give (2 + 3) / 2 = 2.5.
        assertEquals(2.5, Solution().findMedianSortedArrays(intArrayOf(1, 2), intArrayOf(3, 4)))
    }

    @Test
    fun p5() {
        // "aba" has length 3 and "aaaa" length 4, so the longer palindrome wins.
        assertEquals("aaaa", leetcode.p5.Solution().longestPalindrome("abaaaa"))
        assertEquals("bb", leetcode.p5.Solution().longestPalindrome("cbbd"))
    }

    @Test
    fun p10p44() {
        val s = leetcode.p10p44.Solution()
        // With true the expectations follow regex rules: '*' repeats the preceding character and
        // '.' matches any one character.
        assertTrue(s.isMatch(true, "mississippi", "mis*is*ip*."))
        assertFalse(s.isMatch(true, "aa", "a"))
        assertTrue(s.isMatch(true, "ab", ".*"))
        // With false the expectations follow wildcard rules: '?' is any one character and '*' any
        // run, so "kkk" can never match here.
        assertFalse(s.isMatch(false, "mississippi", "m*?kkk?"))
        assertTrue(s.isMatch(false, "ab", "?*"))
        // Under wildcard rules 'c' is literal, so "aab" fails, although regex rules would let "c*"
        // match nothing.
        assertFalse(s.isMatch(false, "aab", "c*a*b"))
    }

    /**
     * Folds from the last value, so each new node points at the list built so far: list(1, 2, 3)
     * gives 1 -> 2 -> 3.
     */
    private fun list(vararg x: Int) = x.reversed().fold(null as leetcode.p25.ListNode?) { next, v -> leetcode.p25.ListNode(v).also { it.next = next } }
    private fun dump(n: leetcode.p25.ListNode?) = generateSequence(n) { it.next }.joinToString(" ")

    @Test
    fun p25() {
        // The two full groups of 4 are reversed, and the trailing 9, shorter than k, keeps its
        // order.
        assertEquals("4 3 2 1 8 7 6 5 9", dump(leetcode.p25.Solution().reverseKGroup(list(1, 2, 3, 4, 5, 6, 7, 8, 9), 4)))
        assertEquals("1 2 3", dump(leetcode.p25.Solution().reverseKGroup(list(1, 2, 3), 4)))
    }

    @Test
    fun p30() {
        // "barfoo" at 0 and "foobar" at 9 each use every word exactly once.
        assertEquals(listOf(0, 9), leetcode.p30.Solution().findSubstring("barfoothefoobarman", arrayOf("foo", "bar")))
        assertEquals(listOf(6, 9, 12), leetcode.p30.Solution().findSubstring("barfoofoobarthefoobarman", arrayOf("bar", "foo", "the")))
    }

    @Test
    fun p41() {
        // 1, 3 and 4 are present and -1 is ignored, so 2 is the first missing positive.
        assertEquals(2, leetcode.p41.Solution().firstMissingPositive(intArrayOf(3, 4, -1, 1)))
        assertEquals(3, leetcode.p41.Solution().firstMissingPositive(intArrayOf(1, 2)))
    }

    @Test
    fun p68() {
        val x = leetcode.p68.Solution().fullJustify(arrayOf("This", "is", "an", "example", "of", "text", "justification."), 16)
        // "example of text" is 13 characters, so 3 spaces go over 2 gaps, the extra one on the
        // left; the last line is left-justified and padded.
        assertEquals(listOf("This    is    an", "example  of text", "justification.  "), x)
    }

    @Test
    fun p84() {
        // Bars 5 and 6 give height 5 over width 2, which is 10.
        assertEquals(10, leetcode.p84.Solution().largestRectangleArea(intArrayOf(2, 1, 5, 6, 2, 3)))
        assertEquals(4, leetcode.p84.Solution().largestRectangleArea(intArrayOf(2, 4)))
    }

    @Test
    fun p102() {
        val root = TreeNode(3).apply { left = TreeNode(9); right = TreeNode(20).apply { left = TreeNode(15); right = TreeNode(7) } }
        assertEquals(listOf(listOf(3), listOf(9, 20), listOf(15, 7)), leetcode.p102.Solution().levelOrder(root))
    }

    @Test
    fun p149() {
        fun max(vararg p: Int) = leetcode.p149.Solution().maxPoints(p.toList().chunked(2).map { it.toIntArray() }.toTypedArray())
        // Points (3,2), (4,1), (2,3) and (1,4) all lie on x + y = 5.
        assertEquals(4, max(1, 1, 3, 2, 5, 3, 4, 1, 2, 3, 1, 4))
        // The duplicate (1,1) counts twice, giving 3 points on one line.
        assertEquals(3, max(1, 1, 1, 1, 2, 3))
        assertEquals(3, max(0, 0, 0, 5, 0, 9, 1, 1))
    }

    @Test
    fun p224() {
        assertEquals(57, leetcode.p224.Solution().calculate("(56-(1-2))"))
        assertEquals(23, leetcode.p224.Solution().calculate("(1+(4+5+2)-3)+(6+8)"))
        // A leading minus before a parenthesis negates it: -5 + 3 = -2.
        assertEquals(-2, leetcode.p224.Solution().calculate("-(2+3)+(-1+4)"))
    }

    @Test
    fun p303() {
        val a = leetcode.p303.NumArray(intArrayOf(-2, 0, 3, -5, 2, -1))
        assertEquals(1, a.sumRange(0, 2))
        // 3 - 5 + 2 - 1 = -1.
        assertEquals(-1, a.sumRange(2, 5))
    }

    @Test
    fun p315() {
        assertEquals(listOf(2, 1, 1, 0), leetcode.p315.Solution().countSmaller(intArrayOf(5, 2, 6, 1)))
        // Equal values are not counted: the first 2 sees only the 1.
        assertEquals(listOf(1, 0, 0), leetcode.p315.Solution().countSmaller(intArrayOf(2, 1, 2)))
        assertThrows<NoSuchElementException> { leetcode.p315.Solution().countSmaller(intArrayOf()) }
    }
}
