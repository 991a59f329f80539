/*
 * Opens a macOS utun interface through a kernel control socket, configures its address, MTU and
 * routes, and exposes it as the base tunnel's channel. utun frames carry a 4-byte address-family
 * header. write prepends that header and read strips it, each by shifting bytes within the
 * buffer's backing array.
 */
package unnamed

import java.nio.ByteBuffer
import java.nio.channels.FileChannel

internal class MacTunnel(tun: Int, vpn: RouteDesc, rts: Array<RouteDesc>): BaseTunnel(vpn, rts+vpn) {
    override val fc: FileChannel = sudo {
        // PF_SYSTEM, SOCK_DGRAM, SYSPROTO_CONTROL
        val fd = Native.socket(32, 2, 2)
        val info = ctl_info()
        val dev = "utun$tun"
        try {
            // CTLIOCGINFO
            Native.ioctl(fd, 3227799043L, info)

            // Control units are numbered from one, so tun 0 connects as unit 1 and yields utun0.
            val addr = sockaddr_ctl(info.ctl_id, tun + 1)
            Native.connect(fd, addr, addr.size())
        } catch (e: Throwable) {
            // The descriptor is wrapped as a channel only to be closed before rethrowing.
            open(fd, dev).use { throw e }
        }

        return@sudo open(fd, dev).apply {
            try {
                shell(true, "ifconfig $dev ${vpn.ipx} ${toIp(vpn.ip)}")
                shell(true, "ifconfig $dev mtu 1400")
                for (x in this@MacTunnel.rts) {
                    shell(true, "route add ${x.ipx} -iface $dev")
                }
                shell(true, "netstat -nrf inet")
            } catch (e: Throwable) {
                use { throw e }
            }
        }
    }

    override fun write(x: ByteBuffer): Int {
        if (x.position() != 0 || x.arrayOffset() != 0) {
            throw IllegalArgumentException()
        }

        // The backing array needs four spare bytes past the limit: a 1400-byte packet grows to
        // 1404, and a full buffer fails during the copy.
        val n = x.limit()
        System.arraycopy(x.array(), 0, x.array(), 4, n)
        x.limit(n + 4)
        // AF_INET protocol family header
        return super.write(x.putInt(0, 2))
    }

    override fun read(x: ByteBuffer): Int {
        if (x.position() != 0 || x.arrayOffset() != 0) {
            throw IllegalArgumentException()
        }

        // The count includes the family header, so an 84-byte read yields an 80-byte packet; end
        // of stream or a read under four bytes makes it negative.
        val n = super.read(x) - 4
        if (n < 0) {
            throw IllegalStateException()
        }
        System.arraycopy(x.array(), 4, x.array(), 0, n)
        x.position(n)
        return n
    }
}
