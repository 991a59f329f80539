/*
 * Binds these external functions through JNA direct mapping to symbols loaded in the current
 * process. A failing call throws LastErrorException carrying errno.
 */
package unnamed

import com.sun.jna.LastErrorException
import com.sun.jna.NativeLibrary

object Linux {
    const val PR_SET_NAME = 15
    const val PR_SET_MM = 35
    const val PR_SET_MM_ARG_END = 9L

    @Throws(LastErrorException::class)
    external fun prctl(option: Int, arg2: Long, arg3: Long, arg4: Long, arg5: Long)
    @Throws(LastErrorException::class)
    external fun getpt(): Int

    init {
        com.sun.jna.Native.register(NativeLibrary.getProcess())
    }
}
