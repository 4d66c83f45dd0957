package app.viewmodel

import androidx.lifecycle.W_2
import androidx.lifecycle.Z_2
import kotlin.reflect.KClass

/**
 * Create a [W_2] for the given [modelClass] with [factory], first through [Z_2.c_2.c]
 * with [extras], and where the factory does not implement that, through [Z_2.c_2.b]
 * with [extras] and finally [Z_2.c_2.a].
 */
internal fun <VM : W_2> createViewModel(
    factory: Z_2.c_2,
    modelClass: KClass<VM>,
    extras: CreationExtras
): VM {
    // AbstractMethodError means the factory's class lacks that method, so the older overloads are
    // tried in turn.
    return try {
        factory.c(modelClass, extras)
    } catch (e: AbstractMethodError) {
        try {
            val modelJavaClass = modelClass.java
            factory.b(modelJavaClass, extras)
        } catch (e: AbstractMethodError) {
            val modelJavaClass = modelClass.java
            factory.a(modelJavaClass)
        }
    }
}
