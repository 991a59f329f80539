/*
 * Groups a binary tree's values by depth, top to bottom and left to right, through a breadth-first
 * walk with two lists: a holds the current level while b gathers its children.
 */
package leetcode.p102

class Solution {

    class TreeNode(var `val`: Int) {
        var left: TreeNode? = null
        var right: TreeNode? = null
    }

    fun levelOrder(root: TreeNode?): List<List<Int>> {
        if (root != null) {

            var a = arrayListOf(root)
            var b = ArrayList<TreeNode>()

            val result = ArrayList<List<Int>>()

            while (true) {

                if (a.isEmpty()) {
                    return result
                }

                val v = ArrayList<Int>(a.size)

                for (n in a) {
                    v.add(n.`val`)
                    if (n.left != null) {
                        b.add(n.left!!)
                    }
                    if (n.right != null) {
                        b.add(n.right!!)
                    }
                }

                result.add(v)

                // swap
                a = b.also { b = a }
                // After the swap, b holds the finished level, so clearing it lets the list be
                // reused for the next level's children.
                b.clear()
            }
        }

        return emptyList()
    }
}
