/*
 * Decides whether a whole text matches a pattern, in wildcard mode ('?', '*') or regex mode ('.',
 * 'x*'). isMatch compiles the pattern into a list of parts, stores the text, parts and a fresh
 * memo in fields, then starts memoMatch at text position 0 and part 0. memoMatch and match call
 * each other, advancing through text and parts, and each isMatch call replaces the shared fields.
 */
package leetcode.p10p44;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Given an input string (s) and a pattern (p), implement wildcard pattern matching with support for '?' and '*'.
 * '?' Matches any single character.
 * '*' Matches any sequence of characters (including the empty sequence).
 * For example:
 * isMatch("aa", "a") -> false
 * isMatch("aa", "aa") -> true
 * isMatch("aaa", "aa") -> false
 * isMatch("aa", "*") -> true
 * isMatch("aa", "a*") -> true
 * isMatch("ab", "?*") -> true
 * isMatch("aab", "c*a*b") -> false
 *
 * With regEx set, the pattern is a regular expression supporting '.' and '*' instead.
 **/
public class Solution {

    private char[] input;
    /**
     * Each part is a char[] literal run, a Character for a repeated char where '.' repeats any
     * char, or null for exactly one arbitrary char.
     */
    private Object[] parts;
    /**
     * Indexed [text position][part index]; 0 means not yet computed, 1 matched, -1 failed.
     */
    private byte[][] memo;


    private boolean memoMatch(int pos,int idx) {
        if (memo[pos][idx] != 0)
            return memo[pos][idx] > 0;

        return (memo[pos][idx] =(byte)(match(pos,idx) ? 1 :-1)) > 0;
    }

    private boolean match(int pos,int idx) {

        // All parts are used, so the match succeeds only if the text is used up too.
        if (idx == parts.length) {
            return pos == input.length;
        }


        if (parts[idx] instanceof char[]) {
            char[] chars = (char[])parts[idx];
            if (pos+chars.length <= input.length) {
                for (int j=0,len=chars.length;j<len;j++) {
                    if (input[pos+j] != chars[j])
                        return false;
                }
                return memoMatch(pos+chars.length,idx+1);
            }
            return false;
        }

        // Tries zero repeats first, then extends the run one char at a time while chars match,
        // testing the remaining parts after each.
        if (parts[idx] instanceof Character) {
            if (memoMatch(pos,idx+1)) // *
                return true ;
            char c = (Character)parts[idx];
            for (int j=0;pos+j<input.length;j++) {
                if (c != '.' && input[pos+j] != c)
                    return false;
                if (memoMatch(pos+j+1, idx + 1)) {
                    return true;
                }
            }
            return false;
        }

        // A null part consumes exactly one char.
        if (pos < input.length)
            return memoMatch(pos + 1, idx + 1); //? or .

        return false;
    }


    public boolean isMatch(boolean regEx , String text, String pattern) {
        char[] patternChars = pattern.toCharArray();
        int last=0;
        ArrayList<Object> items = new ArrayList<>();
        for (int i=0;i<patternChars.length;i++) {
            if (regEx) {
                // 1) ab*
                if (i + 1 < patternChars.length && patternChars[i + 1] == '*') {
                    if (last < i) {
                        items.add(Arrays.copyOfRange(patternChars,last,i));
                    }
                    items.add(Character.valueOf(patternChars[i]));
                    last = i + 2;
                    // 2) ab.
                } else if (patternChars[i] == '.') {
                    if (last < i) {
                        items.add(Arrays.copyOfRange(patternChars,last,i));
                    }
                    items.add(null); // = single char
                    last = i + 1;
                }
            } else {

                if (patternChars[i] == '?' || patternChars[i] == '*') {
                    if (last < i) {
                        items.add(Arrays.copyOfRange(patternChars,last,i));
                    }
                    last = i + 1;
                    switch (patternChars[i]) {
                        case '?':
                            items.add(null); // single char
                            break;
                        case '*':
                            // Wildcard '*' reuses the regex repeat of '.', so it matches any
                            // sequence.
                            items.add(Character.valueOf('.')); // any sequence
                            break;
                        default:
                    }
                }
            }

        }

        // Flushes the trailing literal run.
        if (last < patternChars.length) {
            items.add(Arrays.copyOfRange(patternChars,last,patternChars.length));
        }


        input = text.toCharArray();
        parts = items.toArray();

        // The extra row and column hold the states just past the end of the text and the parts.
        memo = new byte[input.length+1][parts.length+1];

        return memoMatch(0,0);
    }


    public static void main(String...args) throws Exception {

        System.out.println(new Solution().isMatch(true,"mississippi","mis*is*ip*."));
        System.out.println(new Solution().isMatch(false,"mississippi","m*?kkk?"));

    }

}
