/*
 * A Compose effect result that removes the given observer from the owner's lifecycle when the
 * effect leaves composition or its key changes.
 */
package app.ui.common

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleRemover(
    private val lifecycle: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.lifecycle.removeObserver(observer)
    }
}
