package app.resources

import androidx.appcompat.app.AppCompatActivity

/**
 * The base of the app's activities: an AppCompatActivity, so that the screens and the fragments
 * they hold can set a support action bar.
 */
open class MyActivity : AppCompatActivity()
