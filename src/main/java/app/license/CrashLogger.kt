package app.license

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics

object CrashLogger {
    // Firebase is set up only where the build carries its config; without it getInstance throws, so logcat alone.
    private val crashlytics get() = runCatching { FirebaseCrashlytics.getInstance() }.getOrNull()

    // Intentionally does nothing
    fun logTrace(tag: String, tr: Throwable) {
    }

    /**
     * Either argument may be null. The message, prefixed with the tag, goes to Crashlytics and
     * logcat.
     */
    fun logError(tag: String, e: Throwable? = null, string: String? = null) {
        string?.let { crashlytics?.log("$tag: $string") }
        e?.let { crashlytics?.recordException(it) }
        Log.e(tag, string, e)
    }

    /**
     * The message, prefixed with the tag, goes to Crashlytics and logcat at the matching level.
     */
    fun logInfo(tag: String, string: String) {
        crashlytics?.log("$tag: $string")
        Log.i(tag, string)
    }

    fun logDebug(tag: String, string: String) {
        crashlytics?.log("$tag: $string")
        Log.d(tag, string)
    }

    fun logWarning(tag: String, string: String) {
        crashlytics?.log("$tag: $string")
        Log.w(tag, string)
    }
}
