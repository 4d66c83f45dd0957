/*
 * Holds a global revision number in Compose snapshot state, so composables that read it recompose
 * each time dispatchChange increments it.
 */
package app.portfolio

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.mutableLongStateOf

object RevisionCounter {
    private val revision: MutableLongState = mutableLongStateOf(0L)

    fun getRevision(): Long = revision.longValue

    fun setRevision(value: Long) {
        revision.longValue = value
    }
}
