package app.format

import android.content.Context
import androidx.lifecycle.AndroidViewModel

/**
 * Returns the [Context] of the given [AndroidViewModel].
 */
fun AndroidViewModel.getApplicationContext(): Context = getApplication()
