package unnamed

/**
 * Equality and hashing compare both secure and defaultPort.
 */
internal data class Scheme(val secure:Boolean, val defaultPort:Int)
