package app.callbacks

import android.content.res.Configuration
import androidx.core.util.Consumer as ValueListener

/**
 * Lets a component register and unregister listeners for configuration changes; pair each add with
 * a remove.
 */
interface ConfigurationCallbacks {
    /**
     * Adds a new [ValueListener] for a [Configuration] change.
     *
     * @param listener The [ValueListener] to be added.
     */
    fun addConfigurationListener(listener: ValueListener<Configuration>)

    /**
     * Removes a previously-added [ValueListener] for a [Configuration] change.
     *
     * @param listener The [ValueListener] to be removed.
     */
    fun removeConfigurationListener(listener: ValueListener<Configuration>)
}
