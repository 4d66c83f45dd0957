package app.format

import android.content.Context
import androidx.lifecycle.AndroidViewModel

/**
 * Returns the [Context] of the given [AndroidViewModel].
 */
fun AndroidViewModel.getApplicationContext(): Context = getApplication()

/** The same [Context], read as a property. */
val AndroidViewModel.context: Context get() = getApplicationContext()
