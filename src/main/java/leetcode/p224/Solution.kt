/*
 * Evaluates non-negative integers with plus, minus and parentheses by recursive descent over a
 * shared char array and cursor i. eval sums operands left to right, and next reads a number, a
 * negated operand or a parenthesized subexpression.
 */
package leetcode.p224

class Solution {

    private lateinit var chars: CharArray
    private var i = 0

    private fun next(): Int {
        var c = chars[i++]
        if (c == '(') {
            return eval()
        }
        // A unary minus negates the operand that follows it.
        if (c == '-') {
            return -next()
        }
        var v = c - '0'
        while (i < chars.size) {
            c = chars[i]
            if (c in '0'..'9') {
                v = v * 10 + (c - '0')
                ++i
            } else {
                break
            }
        }
        return v
    }

    private fun eval(): Int {
        var v = next()

        while (i < chars.size) {
            val c = chars[i++]
            when (c) {
                '+' -> v += next()
                '-' -> v -= next()
            }
            // A closing parenthesis ends this nested eval and returns its sum to the next that
            // opened it.
            if (c == ')') {
                return v
            }
        }
        return v
    }

    fun calculate(s: String): Int {
        chars = ("0+" + s.replace(" ", "")).toCharArray()

        return eval()
    }
}
