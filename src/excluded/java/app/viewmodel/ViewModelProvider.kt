package app.viewmodel

import androidx.lifecycle.W_2
import androidx.lifecycle.Z_2
import androidx.lifecycle.b0_2
import keys.ViewModelKeys
import kotlin.reflect.KClass

/**
 * Returns [W_2] instances kept in a [b0_2], creating the missing ones with a [Z_2.c_2].
 *
 * @param store holds the created `W_2`s
 * @param factory creates the `W_2`s that are not in [store] yet
 * @param extras the extras passed to the [factory], together with the key of the created `W_2`
 */
class ViewModelProvider(
    private val store: b0_2,
    private val factory: Z_2.c_2,
    private val extras: CreationExtras
) {
    /**
     * Returns the ViewModel stored under [key], or creates one and stores it there when
     * the stored value is not an instance of [modelClass].
     *
     * @param modelClass the class of the ViewModel to create an instance of it if it is not
     * present in this ViewModelProvider.
     * @param key the key in [store]; defaults to the default key of [modelClass].
     * @return A ViewModel that is an instance of the given type [modelClass].
     */
    fun <T : W_2> getViewModel(
        modelClass: KClass<T>,
        key: String = ViewModelKeys.getDefaultKey(modelClass)
    ): T {
        // isInstance is false for null, so a missing entry or one of another class leads to
        // creation.
        val viewModel = store.b(key)
        if (modelClass.isInstance(viewModel)) {
            // Only Z_2.e_2 factories are called when an existing instance is reused.
            if (factory is Z_2.e_2) {
                factory.d(viewModel!!)
            }
            return viewModel as T
        } else {
            // Copies the extras, so the StoreKey set here stays out of the shared extras used by
            // later calls.
            val extras = MutableExtras(extras).apply {
                set(ViewModelKeys.StoreKey, key)
            }
            return createViewModel(factory, modelClass, extras).also {
                store.d(key, it)
            }
        }
    }
}
