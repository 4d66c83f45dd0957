/*
 * Wraps a lambda as a lifecycle Observer that passes each changed value to it. Equality and hash
 * come from the wrapped function, so two wrappers of the same lambda compare equal.
 */
package `in`.synoren.myportfolio.ui.ppf

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

private class FunctionObserver<T: Any>(private val function: (T?) -> Unit)
    : Observer<T>, FunctionAdapter {

    override fun onChanged(value: T) {
        function (value)
    }

    override val functionDelegate: Function<*>
        get() = function

    override fun equals(other: Any?) =
        other is Observer<*> && other is FunctionAdapter &&
        this.functionDelegate == other.functionDelegate

    override fun hashCode() = functionDelegate.hashCode()
}
