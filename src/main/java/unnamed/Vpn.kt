package unnamed

import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.nio.file.Files
import java.nio.file.Paths
import java.security.Key
import java.util.Base64
import java.util.Properties
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread

/**
 * The VPN's settings file (system property vpn.settings, default vpn.properties): the shared AES
 * key, then per node name: server, vpn (a.b.c.d/n), addresses (host:port ...) and routes
 * (a.b.c.d/n, or a.b.c.d/n@gateway,gateway for a route through other nodes).
 */
private val settings = Properties().apply {
    Files.newInputStream(Paths.get(System.getProperty("vpn.settings", "vpn.properties"))).use { load(it) }
}

internal val key: Key = SecretKeySpec(Base64.getDecoder().decode(settings.getProperty("key")), "AES")

/** Profiles by name, and by VPN address as Int for the nodes that have one. */
internal val profiles: Map<Any, Profile> = HashMap<Any, Profile>().apply {
    val tun = if (System.getProperty("os.name").startsWith("Mac")) ::MacTunnel else ::LinuxTunnel
    for (name in settings.stringPropertyNames().filter { '.' in it }.map { it.substringBefore('.') }.toSet()) {
        fun list(k: String) = settings.getProperty("$name.$k", "").split(' ').filter { it.isNotEmpty() }
        val isas = list("addresses").map(::toIsa)
        val rts = list("routes").map { it.split('@') }
        val o = Profile(name, settings.getProperty("$name.server") == "true", settings.getProperty("$name.vpn", ""), isas, {
            rts.map { RouteDesc(it[0], it.getOrNull(1)?.split(',')?.map(::toIp)?.toIntArray()) }.toTypedArray()
        }, tun)
        put(name, o)
        if (o.vpn.isNotEmpty()) put(RouteDesc(o.vpn).ip, o)
    }
}
internal val maxVpnWidth = profiles.keys.filterIsInstance<Int>().maxOfOrNull { toIp(it).length } ?: 0
internal val maxNameWidth = profiles.values.maxOfOrNull { it.name.length } ?: 0

/** The AAD of control messages: a leading int of 0 marks a control packet. */
val controlBytes = ByteArray(4)

/**
 * The hub's node table: per node its VPN address, the address the hub saw it at and the age of
 * that sighting, since hub and client clocks differ.
 */
internal fun write(m: ByteBuffer, now: Double, nodes: Map<Int, Edge>): ByteBuffer {
    for ((vpn, e) in nodes) {
        val addr = e.isa.address.address
        m.putInt(vpn).put(addr.size.toByte()).put(addr).putShort(e.isa.port.toShort()).putDouble(now - e.seen)
    }
    return m
}

internal fun read(m: ByteBuffer, now: Double): Map<Int, Edge> {
    val nodes = HashMap<Int, Edge>()
    while (m.hasRemaining()) {
        val vpn = m.int
        val addr = ByteArray(m.get().toInt()).also { m.get(it) }
        val isa = InetSocketAddress(InetAddress.getByAddress(addr), m.short.toUInt())
        nodes[vpn] = Edge(isa, now - m.double)
    }
    return nodes
}

/** Starts the named node: a hub relays on its address, a client runs its tunnel through the hubs. */
fun main(vararg args: String) {
    val o = profiles[args.firstOrNull() ?: usage("name")] ?: usage("name (not in the settings)")
    if (o.server)
        HubSwitch(key, DatagramChannel.open().bind(o.isas.single())).loopHub()
    else {
        val uplinks = profiles.values.filter { it.server }.distinct().flatMap { it.isas }.toTypedArray()
        val switch = ClientSwitch(o.tun(0, RouteDesc(o.vpn), o.rts()), key, uplinks, null)
        thread(name = "beacon") { switch.loopBeacon() }
        thread(name = "tun") { switch.loopTun() }
        switch.loopIpv4()
    }
}
