/*
 * Expands around each center, testing odd- and even-length palindromes in one pass, and keeps the
 * longest as inclusive indices L..R.
 */
package leetcode.p5

class Solution {

    fun longestPalindrome(s: String): String {

        // An empty string has no characters for the result indices to point at, so it is returned
        // unchanged.
        if ( s.isEmpty() )
            return s

        var L = 0
        var R = 0

        val N = s.lastIndex

        // the bound shrinks as the best palindrome found so far grows
        var center = 0
        while (center < N - (R - L) / 2) { /*center*/
            var x = 0

            var aOk = true
            var bOk = true

            // aOk tracks the odd span center-x..center+x and bOk the even span up to center+x+1; a
            // mismatch stops only that span.
            while (s.getOrNull(center - x) != null) {

                var r = center + x

                if ( aOk && s.getOrNull(r) != null ) {
                    if( s[center - x] == s[r] ) {
                        // A strict comparison keeps the earliest palindrome when lengths tie.
                        if ( r - (center-x) > R - L ) {
                            R = r
                            L = (center-x)
                        }
                    } else {
                        aOk = false
                    }
                }

                r++
                if ( bOk && s.getOrNull(r) != null ) {
                    if( s[center - x] == s[r] ) {
                        if ( r - (center-x) > R - L ) {
                            R = r
                            L = (center-x)
                        }
                    } else {
                        bOk = false
                    }
                }

                x++

            }

            center++
        }

        // R is inclusive, so the substring's exclusive end is R+1.
        return s.substring(L, R+1)

    }

}
