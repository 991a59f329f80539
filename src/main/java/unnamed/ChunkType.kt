/*
 * Ordinals match the top byte of a chunk header: 0 names, 1 traces.
 */
package unnamed

internal enum class ChunkType { NAMES, TRACES }
