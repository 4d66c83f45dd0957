package app.viewmodel

/**
 * Extras passed to the factory that creates a ViewModel, as a [Key]-value map.
 *
 * To add new extras, create [MutableExtras] and call [MutableExtras.set].
 */
abstract class CreationExtras {
    /**
     * Key of an extra whose value is of type [T].
     */
    interface Key<T>

    /**
     * Map of the extras held by this instance.
     */
    val map: MutableMap<Key<*>, Any?> = mutableMapOf()

    /**
     * Returns value associated with a [Key] or null.
     * @param key of a value in the [CreationExtras]
     */
    abstract operator fun <T> get(key: Key<T>): T?

    /**
     * Extras without any values.
     */
    internal object Empty : CreationExtras() {
        /**
         * Answers null for every key without reading map, so it reports no extras.
         */
        override fun <T> get(key: Key<T>): T? = null
    }
}
