package unnamed

/**
 * Equality and hashing compare both secure and n.
 */
internal data class Scheme(val secure:Boolean, val n:Int)
