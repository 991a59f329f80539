/*
 * Sets up a Linux TUN interface on the /dev/net/tun channel that the base tunnel reads and writes.
 * It enables IPv4 forwarding, binds the device, assigns the address and a 1400-byte MTU, and adds
 * a route for each entry. It then masquerades traffic leaving the VPN range. Any failure closes
 * the channel and rethrows.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package unnamed

import java.io.FileDescriptor
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import sun.nio.ch.FileChannelImpl
import sun.nio.ch.IOUtil

internal class LinuxTunnel(tun: Int, vpn: RouteDesc, rts: Array<RouteDesc>): BaseTunnel(vpn, rts+vpn) {
    override val fc: FileChannel = FileChannel.open(Paths.get("/dev/net/tun"), StandardOpenOption.READ, StandardOpenOption.WRITE)

    init {
        try {
            Files.write(Paths.get("/proc/sys/net/ipv4/ip_forward"), byteArrayOf('1'.code.toByte()))

            val dev = "tun$tun"
            // attach the tun device to the channel's descriptor (TUNSETIFF)
            Native.ioctl(IOUtil.fdVal(FileChannelImpl::class.java.getDeclaredField("fd")
                    .apply { isAccessible = true }.get(fc) as FileDescriptor), 1074025674, ifreq(dev))

            shell(true, "ifconfig $dev ${vpn.ipx} ${toIp(vpn.ip)}")
            shell(true, "ifconfig $dev mtu 1400")
            for (rt in rts) {
                shell(true, "ip route add ${rt.ipx} dev $dev")
            }

            // Deleting any existing rule before appending keeps repeated setups from stacking
            // duplicate MASQUERADE rules.
            shell(false, "iptables -t nat -D POSTROUTING -s ${vpn.ipx} -j MASQUERADE")
            shell(true, "iptables -t nat -A POSTROUTING -s ${vpn.ipx} -j MASQUERADE")
            shell(true, "iptables -t nat -nvL POSTROUTING")
            shell(true, "route")
            shell(false, "systemctl stop firewalld")
        } catch (e: Throwable) {
            // use closes the channel after the block throws, then rethrows the original exception.
            fc.use { throw e }
        }
    }
}
