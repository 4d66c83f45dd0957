package app.viewmodel

/**
 * Mutable [CreationExtras] that allows you to [set] any value for specific [Key]s in
 * [map].
 */
class MutableExtras(initialExtras: CreationExtras = CreationExtras.Empty) : CreationExtras() {
    init {
        // Copies the entries, so later set calls leave initialExtras unchanged.
        map.putAll(initialExtras.map)
    }

    override operator fun <T> get(key: Key<T>): T? {
        // T is erased, so this cast never fails; the type holds only because set takes Key<T>.
        return map[key] as? T
    }

    /**
     * Set value for [key].
     *
     * @param key key corresponding to [value]
     * @param value value corresponding to [key]
     */
    operator fun <T> set(key: Key<T>, value: T) {
        map[key] = value
    }
}
