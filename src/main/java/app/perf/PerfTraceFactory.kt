package app.perf

import android.util.Log

/**
 * Named performance traces around long jobs (list sync, NAV updates, NAV cache). Nothing is sent
 * anywhere: stopping a trace writes its duration to logcat.
 */
object PerfTraceFactory {
    fun startTrace(name: String): PerfTrace = PerfTrace(name)
}

class PerfTrace(private val name: String) {
    private val startMillis = System.currentTimeMillis()

    fun stop() {
        Log.d("PerfTrace", "$name took ${System.currentTimeMillis() - startMillis} ms")
    }
}
