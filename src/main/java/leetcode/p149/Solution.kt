/*
 * Finds the most points lying on one straight line. Duplicate coordinates are merged into one
 * Point whose ov counts its copies. Each pair of distinct points is then totalled with every later
 * point found collinear, and the largest weighted total is kept.
 */
package leetcode.p149

import java.util.HashMap

class Solution {

    /**
     * Compares the slopes a/b and c/d by cross-multiplying in Long so the products cannot overflow
     * Int. For example, (0,0),(1,2),(2,4) gives 2*1 == 1*2.
     */
    fun sameline(
        i: Point,
        j: Point,
        k: Point
    ): Boolean {
        val a = j.y - i.y
        val b = j.x - i.x
        val c = k.y - j.y
        val d = k.x - j.x

        if ((a == 0 && b == 0) || (c == 0 && d == 0)) {
            return true
        }

        if (a == 0) {
            return c == 0
        }

        if (b == 0) {
            return d == 0
        }

        if (c == 0) {
            return a == 0
        }

        if (d == 0) {
            return b == 0
        }

        return a.toLong() * d == b.toLong() * c
    }

    fun maxPoints(points0: Array<IntArray>): Int {

        if (points0.size < 3) {
            return points0.size
        }

        val map = HashMap<Point, Point>()

        for (pt in points0) {
            // Points are equal when x and y match, since ov is outside the constructor, so the
            // first Point stays as the key and counts its duplicates.
            map.compute(Point(pt[0], pt[1])) { k, v ->
                if (v != null) {
                    ++v.ov
                    v
                } else {
                    k
                }
            }
        }

        val points = map.keys.toTypedArray()

        // When every point is identical, the pair loops never run, so this seed is the answer.
        var max = points.first().ov

        for (i in points.indices) {
            for (j in i + 1..points.lastIndex) {
                var hi = points[i].ov + points[j].ov
                for (k in j + 1..points.lastIndex) {
                    if (sameline(points[i], points[j], points[k])) {
                        hi += points[k].ov
                    }
                }
                if (hi > max) {
                    max = hi
                }
            }
        }

        return max
    }

    data class Point(val x: Int, val y: Int) {
        var ov: Int = 1
    }
}
