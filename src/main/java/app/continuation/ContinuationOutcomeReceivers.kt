package app.continuation

import android.os.OutcomeReceiver
import kotlin.coroutines.Continuation

/**
 * Creates new [OutcomeReceiver] instance to be used with [continuation].
 *
 * Multiple invocations must not be made; only the first one takes effect and the rest are ignored.
 */
fun <R, E : Throwable> asOutcomeReceiver(continuation: Continuation<R>): OutcomeReceiver<R, E> =
    ContinuationOutcomeReceiver(continuation)
