package app.format

import android.content.Context
import androidx.lifecycle.b_2

/**
 * Returns the [Context] of the given [b_2].
 */
fun b_2.getApplicationContext(): Context = i()
