/*
 * An I/O failure that carries the route key it concerns.
 */
package unnamed

import java.io.IOException

internal class RouteException(val k:RouteKey, m:String):IOException(m)
