/*
 * Finds the median of two int arrays by concatenating them into a copy, sorting it, and taking the
 * middle.
 */
package leetcode.p4;

import java.util.Arrays;

class Solution {
    public double findMedianSortedArrays(int[] nums1, int[] nums2) {

        int[] tmp = Arrays.copyOf(nums1,nums1.length+nums2.length);
        System.arraycopy(nums2,0,tmp,nums1.length,nums2.length);
        Arrays.sort(tmp);
        // Odd length: the middle element.
        if ((tmp.length & 0x01) != 0)
            return tmp[(tmp.length)/2];
        else
            return (tmp[(tmp.length)/2-1]+tmp[(tmp.length)/2])/2.0d;
    }

}
