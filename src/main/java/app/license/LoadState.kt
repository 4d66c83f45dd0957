package app.license

import java.io.Serializable

/**
 * State of a screen's load: running, done, or failed with a message to show. Serializable, so
 * rememberSaveable can keep it.
 */
sealed class LoadState : Serializable {
    data object Loading : LoadState()
    data object Loaded : LoadState()
    data class Error(val error: String) : LoadState()
}
