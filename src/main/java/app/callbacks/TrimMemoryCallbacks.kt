package app.callbacks

import androidx.core.util.Consumer as ValueListener

/**
 * Listeners receive the trim memory level as an Int; pair each add with a remove.
 */
interface TrimMemoryCallbacks {
    /**
     * Adds a new [ValueListener] for a trim memory event.
     *
     * @param listener The [ValueListener] to be added.
     */
    fun addTrimMemoryListener(listener: ValueListener<Int>)

    /**
     * Removes a previously-added [ValueListener] for a trim memory event.
     *
     * @param listener The [ValueListener] to be removed.
     */
    fun removeTrimMemoryListener(listener: ValueListener<Int>)
}
