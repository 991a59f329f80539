/*
 * Node with an uplink index and a fixed array of nullable edges.
 */
package unnamed

internal class Node(var uplink: Int, val edges: Array<Edge?>) {
    constructor(uplink: Int, size: Int) : this(uplink, arrayOfNulls<Edge>(size))
}
