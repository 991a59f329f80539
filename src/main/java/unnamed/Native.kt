package unnamed

import com.sun.jna.LastErrorException
import com.sun.jna.NativeLibrary
import com.sun.jna.StringArray
import com.sun.jna.Structure

object Native {
    init {
        // Binds the external functions below to symbols of the current process. It runs once,
        // before the first call.
        com.sun.jna.Native.register(NativeLibrary.getProcess())
    }

    /**
     * A failing call throws LastErrorException carrying errno.
     */
    @Throws(LastErrorException::class)
    external fun connect(fd: Int, addr: sockaddr_ctl, size: Int): Int
    @Throws(LastErrorException::class)
    external fun socket(domain: Int, type: Int, protocol: Int): Int
    /**
     * Returns Nothing because a successful call replaces the process image.
     */
    @Throws(LastErrorException::class)
    external fun execvp(n: String, args: StringArray): Nothing
    @Throws(LastErrorException::class)
    external fun ioctl(fd: Int, op: Long, x: ctl_info): Int
    @Throws(LastErrorException::class)
    external fun ioctl(fd: Int, op: Int, x: ifreq): Int

    @Throws(LastErrorException::class)
    external fun ptsname(fd: Int): String
    @Throws(LastErrorException::class)
    external fun unlockpt(fd: Int): Int
    @Throws(LastErrorException::class)
    external fun grantpt(fd: Int): Int

    @Throws(LastErrorException::class)
    external fun dup2(oldfd: Int, newfd: Int)
    @Throws(LastErrorException::class)
    external fun dup(fd: Int): Int

    @Throws(LastErrorException::class)
    external fun getppid(): Int
    @Throws(LastErrorException::class)
    external fun getpid(): Int

    @Throws(LastErrorException::class)
    external fun geteuid(): Int
}

/**
 * struct ifreq for TUNSETIFF: the device name, then IFF_TUN | IFF_NO_PI (raw IP packets, no
 * packet information header), padded to the size of the struct's union.
 */
@Structure.FieldOrder("ifr_name", "ifr_flags", "ifr_pad")
class ifreq(name: String) : Structure() {
    @JvmField var ifr_name = name.toByteArray().copyOf(16)
    @JvmField var ifr_flags: Short = 0x1001
    @JvmField var ifr_pad = ByteArray(22)
}

/**
 * macOS struct ctl_info: CTLIOCGINFO fills ctl_id for the utun control named here.
 */
@Structure.FieldOrder("ctl_id", "ctl_name")
class ctl_info : Structure() {
    @JvmField var ctl_id = 0
    @JvmField var ctl_name = "com.apple.net.utun_control".toByteArray().copyOf(96)
}

/**
 * macOS struct sockaddr_ctl: AF_SYSTEM, AF_SYS_CONTROL, the control's id and the utun unit.
 */
@Structure.FieldOrder("sc_len", "sc_family", "ss_sysaddr", "sc_id", "sc_unit", "sc_reserved")
class sockaddr_ctl(ctl_id: Int, unit: Int) : Structure() {
    @JvmField var sc_len: Byte = 32
    @JvmField var sc_family: Byte = 32
    @JvmField var ss_sysaddr: Short = 2
    @JvmField var sc_id = ctl_id
    @JvmField var sc_unit = unit
    @JvmField var sc_reserved = IntArray(5)
}
