package app.theme

import android.os.Build
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import app.format.getDefaultPreferences
import app.format.isDarkTheme
import app.format.isDynamicColorSchemeEnabled
import app.format.sharedPreferencesFlow

/**
 * Material3 theme of the app. Light or dark follows the theme preference (isDarkTheme); from S the
 * dynamic colour switch picks the wallpaper colours. A change of those preferences recomposes the
 * theme, so screens already shown take it at once.
 */
@Composable
fun AppTheme(content: @Composable () -> Unit) {
    val context = LocalContext.current
    remember(context) {
        sharedPreferencesFlow(context, "pref_theme", "pref_use_dark_theme", "pref_dynamic_color_scheme")
    }.collectAsState(0L).value
    val preferences = getDefaultPreferences(context)
    val dark = preferences.isDarkTheme(context)
    val colorScheme = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && preferences.isDynamicColorSchemeEnabled() ->
            if (dark) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        dark -> darkColorScheme()
        else -> lightColorScheme()
    }
    MaterialTheme(colorScheme = colorScheme, content = content)
}
