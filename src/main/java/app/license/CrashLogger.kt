/*
 * Sends app log messages both to Firebase Crashlytics, as breadcrumb lines and non-fatal
 * exceptions, and to Android logcat at a matching level. Each call fetches the Crashlytics
 * singleton again, so this object keeps no state of its own.
 */
package app.license

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics

object CrashLogger {
    // Intentionally does nothing
    fun logTrace(tag: String, tr: Throwable) {
    }

    /**
     * Both parts are optional: a null message adds no Crashlytics log line, and a null throwable
     * records no non-fatal exception.
     */
    fun logError(tag: String, e: Throwable? = null, string: String? = null) {
        val crashlytics = FirebaseCrashlytics.getInstance()
        string?.let { crashlytics.log("$tag: $string") }
        e?.let { crashlytics.recordException(it) }
        Log.e(tag, string, e)
    }

    /**
     * The message, prefixed with the tag, goes to Crashlytics and logcat at the matching level.
     */
    fun logInfo(tag: String, string: String) {
        FirebaseCrashlytics.getInstance().log("$tag: $string")
        Log.i(tag, string)
    }

    fun logDebug(tag: String, string: String) {
        FirebaseCrashlytics.getInstance().log("$tag: $string")
        Log.d(tag, string)
    }

    fun logWarning(tag: String, string: String) {
        FirebaseCrashlytics.getInstance().log("$tag: $string")
        Log.w(tag, string)
    }
}
