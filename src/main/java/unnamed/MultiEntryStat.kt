/*
 * Per-key statistics, mapping each key of type T to an AdrpStat.
 */
package unnamed

interface MultiEntryStat<T> {
    val stat: Map<T, AdrpStat>
}
