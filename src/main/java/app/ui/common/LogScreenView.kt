package app.ui.common

import android.annotation.SuppressLint
import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.google.firebase.Firebase
import com.google.firebase.analytics.analytics

/**
 * Lowercase name is kept with the lint check suppressed, since the function emits no UI and only
 * triggers a side effect.
 */
@SuppressLint("ComposableNaming")
@Composable
fun logScreenView(screenName: String) {
    // Keyed on Unit, so the event logs once when this enters composition; recompositions, even
    // with a new screenName, do not log again.
    LaunchedEffect(Unit) {
        Firebase.analytics.logEvent(
            "screen_view",
            Bundle().apply {
                putString("screen_name", screenName)
            },
        )
    }
}
