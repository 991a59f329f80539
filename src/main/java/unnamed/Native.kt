package unnamed

import com.sun.jna.LastErrorException
import com.sun.jna.NativeLibrary
import com.sun.jna.StringArray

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
    external fun dup2(o: Int, n: Int)
    @Throws(LastErrorException::class)
    external fun dup(fd: Int): Int

    @Throws(LastErrorException::class)
    external fun getppid(): Int
    @Throws(LastErrorException::class)
    external fun getpid(): Int

    @Throws(LastErrorException::class)
    external fun geteuid(): Int
}
