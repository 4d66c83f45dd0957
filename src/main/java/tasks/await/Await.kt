package tasks.await

import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

import java.util.concurrent.CancellationException

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Awaits for completion of the task without blocking a thread.
 *
 * This suspending function is cancellable.
 * If the [Job] of the current coroutine is cancelled or completed while this suspending function is waiting, this function
 * *immediately* resumes with [CancellationException].
 */
suspend fun <T> Task<T>.await(): T {
    // No token source is passed, so cancelling the coroutine leaves the Task running.
    return awaitInternal<T>(null)
}

private suspend fun <T> Task<T>.awaitInternal(canceller: CancellationTokenSource?): T {
    // Fast path: a finished task is unwrapped without suspending or adding a listener.
    if (isComplete) {
        val e = exception
        if (e != null) {
            throw e
        } else if (isCanceled) {
            throw CancellationException("Task ${this@awaitInternal} was cancelled normally.")
        } else {
            @Suppress("UNCHECKED_CAST")
            return result as T
        }
    }

    // With DirectExecutor, the listener runs on whichever thread completes the task.
    return suspendCancellableCoroutine { cont ->
        addOnCompleteListener(
            DirectExecutor,
            OnCompleteListener { task ->
                val e1 = task.exception
                // Exception is checked before isCanceled, the same order as the fast path.
                if (e1 != null) {
                    cont.resumeWithException(e1)
                } else if (task.isCanceled) {
                    // The caller then sees CancellationException instead of a result.
                    cont.cancel()
                } else {
                    @Suppress("UNCHECKED_CAST")
                    cont.resume(task.result as T)
                }
            },
        )

        if (canceller != null) {
            // Only a given token source ties coroutine cancellation back to the task.
            cont.invokeOnCancellation { canceller.cancel() }
        }
    }
}
