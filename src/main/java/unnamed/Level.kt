/*
 * Log severity names, ordered DEBUG through FATAL, with TRACE after DEBUG.
 */
package unnamed

enum class Level {
    DEBUG,
    TRACE,
    CONF,
    INFO,
    WARN,
    ERROR,
    FATAL,
}
