package unnamed

/**
 * Per-thread counters: allocations, bytes read and bytes written.
 */
class Accounting {
    var a = 0
    var r = 0
    var w = 0
}
