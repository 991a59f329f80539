/*
 * Point-in-time pool counters for allocations, idle, in-flight and broken resources.
 */
package unnamed

data class AdrpStat(val alloc: Int, val idle: Int, val inFlight: Int, val broken: Int)
