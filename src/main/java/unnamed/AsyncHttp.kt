/*
 * Pending HTTP request, where join blocks the current thread in runBlocking until await yields the
 * response.
 */
package unnamed

import kotlinx.coroutines.runBlocking

interface AsyncHttp: Resource, AutoCloseable {
    suspend fun await(): HttpResponse

    suspend fun cancel()

    fun join(): HttpResponse {
        return runBlocking {
            pf.ph = null
            await()
        }
    }
}
