/*
 * Groups a JMX connector server with its service URL, bind address and RMI registry; closing it
 * stops only the connector server.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package unnamed

import java.net.InetAddress
import javax.management.remote.JMXConnectorServer
import javax.management.remote.JMXServiceURL
import sun.rmi.registry.RegistryImpl

class Jmx(val bind: InetAddress, val url: JMXServiceURL, val reg: RegistryImpl, val jmx: JMXConnectorServer): AutoCloseable {
    override fun toString() = "$url(on $bind)"

    override fun close() {
        jmx.stop()
    }
}
