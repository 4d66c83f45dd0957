/*
 * Wraps PreferenceManager to return the default SharedPreferences for a Context.
 */
package app.format

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

fun Context.getDefaultPreferences(): SharedPreferences {
    return PreferenceManager.getDefaultSharedPreferences(this)
}
