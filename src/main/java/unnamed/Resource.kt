/*
 * Contract for an object carrying a trace entry and an open flag.
 */
package unnamed

interface Resource {
    val pf: SimpleTraceEntry
    fun isOpen():Boolean
}
