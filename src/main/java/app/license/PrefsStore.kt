package app.license

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's own settings store (licence flag, sync times, list versions, exchange throttles), kept
 * apart from the default preferences that the settings screens and the backup agent use. Read and
 * written through the extensions in app/format/Prefs.kt.
 */
class PrefsStore(context: Context) :
    SharedPreferences by context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE) {
    private companion object {
        const val FILE_NAME = "prefs_store"
    }
}
