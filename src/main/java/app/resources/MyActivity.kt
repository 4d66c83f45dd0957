package app.resources

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import app.format.getDefaultPreferences
import app.format.getThemeMode
import com.google.android.material.color.DynamicColors

/**
 * The base of the app's View-based screens (entry forms, settings): an AppCompat activity, so their
 * fragments can set a toolbar as its support action bar. Its night mode follows the theme settings
 * (getThemeMode), with the wallpaper colours when dynamic colour is on.
 */
open class MyActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        val themeMode = getDefaultPreferences(this).getThemeMode(this)
        if (themeMode == Integers.MODE_DYNAMIC_DARK_FOLLOW_SYSTEM || themeMode == Integers.MODE_DYNAMIC_LIGHT_FOLLOW_SYSTEM) {
            delegate.localNightMode = if (themeMode == Integers.MODE_DYNAMIC_DARK_FOLLOW_SYSTEM)
                AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO
            DynamicColors.applyToActivityIfAvailable(this)
        } else {
            delegate.localNightMode = themeMode
        }
        super.onCreate(savedInstanceState)
    }
}
