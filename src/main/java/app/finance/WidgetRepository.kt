package app.finance

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Which profile each home-screen widget shows, by app widget id (mode 2 = portfolio status widget,
 * 3 = stock portfolio status widget), kept in a preferences file of its own.
 */
class WidgetRepository(context: Context) {
    private val prefs = context.getSharedPreferences("widget_profiles", Context.MODE_PRIVATE)

    /**
     * The uuid of the widget's profile, null until one is chosen. Emits the stored value first,
     * then again on every change of it.
     */
    fun nameForInvestment(widgetId: Int): Flow<String?> = callbackFlow {
        val key = key(widgetId)
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { p, k ->
            if (k == key) trySend(p.getString(key, null))
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        send(prefs.getString(key, null))
        awaitClose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    fun save(request: ProfileActionRequest) = prefs.edit { putString(key(request.widgetId), request.uuid) }

    fun save(request: DeleteFromInvestment) = prefs.edit { remove(key(request.widgetId)) }

    private fun key(widgetId: Int) = "widget_$widgetId"
}

fun getRepository(context: Context) = WidgetRepository(context)

/** Shows the profile [uuid] in the widget. */
class ProfileActionRequest(val widgetId: Int, val mode: Int, val uuid: String)

/** Forgets the profile of a deleted widget. */
class DeleteFromInvestment(val widgetId: Int, val mode: Int)
