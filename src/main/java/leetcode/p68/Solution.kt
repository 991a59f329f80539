/*
 * Greedily packs words into lines of maxWidth, spreads the extra spaces between words with the
 * leftmost gaps getting more, and pads the last line on the right.
 */
package leetcode.p68

class Solution {

    private fun StringBuilder.clear(): StringBuilder {

        setLength(0)

        return this
    }

    fun fullJustify(words: Array<String>, maxWidth: Int): List<String> {

        val result = mutableListOf<String>()

        var words = words.iterator()

        var buffer = mutableListOf<String>()

        var sb = StringBuilder(maxWidth)

        // left counts the room still free, with one separator charged per word; the extra 1 covers
        // the first word, which has no separator before it.
        var left = maxWidth + 1

        while( words.hasNext() ) {
            val next = words.next()
            if ( left < 1 + next.length) { /*1 space*/
                sb.clear().append(buffer[0])

                for(i in 1..buffer.size-1) {
                    // Rounds the remaining spaces divided by the remaining gaps up, so with left=5
                    // and 2 gaps the first gap gets 3 extra and the second 2.
                    var x = left / (buffer.size-i)
                    if ( left % (buffer.size-i) != 0 ) {
                        x++
                    }
                    repeat( x+1 ) { sb.append(' ') }
                    sb.append(buffer[i])
                    left -= x
                }

                // With one buffered word the loop is skipped and all padding goes after it.
                repeat(left) { sb.append(' ') }
                result.add(sb.toString())
                buffer.clear()
                buffer.add(next)
                left = maxWidth - next.length
            } else {
                buffer.add(next)
                left = left - (next.length + 1)
            }
        }

        // The last line keeps single spaces and is padded only on the right.
        buffer.joinTo(sb.clear(), " ")
        repeat(left) { sb.append(' ') }
        result.add(sb.toString())

        return result

    }

}
