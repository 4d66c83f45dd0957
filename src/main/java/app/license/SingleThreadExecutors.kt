/*
 * Builds executors that run submitted tasks one at a time, in submission order, on a single
 * non-daemon thread whose name comes from a prefix. A private lazily created instance uses the
 * "SST" prefix.
 */
package app.license

import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

object SingleThreadExecutors {
    private val executor: ExecutorService by lazy {
        // This property is initialized only when accessed
        createDefaultExecutor()
    }

    private fun createDefaultExecutor(): ExecutorService {
        val threadNamePrefix = "SST"
        return SingleThreadExecutors.createExecutor(threadNamePrefix)
    }

    @Synchronized
    fun createExecutor(threadNamePrefix: String): ExecutorService {
        // The queue is unbounded, so tasks wait rather than being rejected. The one core thread is
        // not timed out despite the zero keep-alive.
        return ThreadPoolExecutor(
            1,  // core pool size
            1,  // maximum pool size
            0L, // keep alive time
            TimeUnit.SECONDS, LinkedBlockingQueue(),  // Work queue
            NamedThreadFactory(threadNamePrefix)
        )
    }

    class NamedThreadFactory(namePrefix: String) : ThreadFactory {
        private val group: ThreadGroup
        private val counter = AtomicInteger(1)
        private val prefix: String

        init {
            val securityManager = System.getSecurityManager()
            // Threads join the security manager's group when one is installed, otherwise the group
            // of the thread that built the factory.
            group = securityManager?.threadGroup ?: Thread.currentThread().threadGroup
            prefix = "$namePrefix-"
        }

        override fun newThread(r: Runnable): Thread {
            // Threads are numbered from 1, e.g. the first one is SST-1, then SST-2 if it is ever
            // replaced.
            val thread = Thread(group, r, prefix + counter.getAndIncrement(), 0)
            if (thread.isDaemon) thread.setDaemon(false)
            if (thread.priority != Thread.NORM_PRIORITY) thread.priority = Thread.NORM_PRIORITY
            return thread
        }
    }
}
