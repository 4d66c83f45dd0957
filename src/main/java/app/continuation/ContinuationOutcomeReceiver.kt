/*
 * Adapts an Android OutcomeReceiver callback to a coroutine Continuation, resuming it with the
 * result or the error.
 */
package app.continuation

import android.os.OutcomeReceiver
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** @see asOutcomeReceiver */
internal class ContinuationOutcomeReceiver<R, E : Throwable>(
    private val continuation: Continuation<R>,
) : AtomicBoolean(), OutcomeReceiver<R, E> {

    override fun onError(error: E) {
        // compareAndSet flips the inherited AtomicBoolean once, so only the first onResult or
        // onError resumes the continuation and later calls are ignored.
        if (compareAndSet(false, true)) {
            continuation.resumeWithException(error)
        }
    }

    override fun onResult(result: R) {
        if (compareAndSet(false, true)) {
            continuation.resume(result)
        }
    }

    override fun toString() = "ContinuationOutcomeReceiver(outcomeReceived = ${get()})"
}
