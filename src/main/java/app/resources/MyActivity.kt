package app.resources

import androidx.appcompat.app.AppCompatActivity

/**
 * The base of the app's View-based screens (entry forms, settings): an AppCompat activity, so their
 * fragments can set a toolbar as its support action bar.
 */
open class MyActivity : AppCompatActivity()
