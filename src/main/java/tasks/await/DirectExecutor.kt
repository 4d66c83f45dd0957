package tasks.await

import java.util.concurrent.Executor

/**
 * The instance of executor that execute tasks in the caller thread
 * immediately after [Task] completion without context switch.
 */
internal object DirectExecutor : Executor {
    override fun execute(r: Runnable) {
        // Runs synchronously on the calling thread, so exceptions propagate to that caller.
        r.run()
    }
}
