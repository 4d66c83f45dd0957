/*
 * Lets a lambda act as a LiveData Observer whose identity is the lambda itself, so a second
 * wrapper around the same function matches the first in equality and hashing.
 */
package `in`.synoren.myportfolio.ui.mutualfunds

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

// Observer backed by a function; equality follows the wrapped function
internal class FunctionObserver<T>(private val function: (T?) -> Unit) : Observer<T>,
    FunctionAdapter {
    override fun onChanged(t: T) {
        function(t)
    }

    override fun getFunctionDelegate(): Function<*> {
        return function
    }

    /**
     * Any Observer that is also a FunctionAdapter can match, not just this class; the two
     * delegates are compared with equals.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is Observer<*> || other !is FunctionAdapter) return false
        return getFunctionDelegate() == other.getFunctionDelegate()
    }

    /**
     * Hashing the same delegate that equals compares keeps equal wrappers in the same hash bucket.
     */
    override fun hashCode(): Int {
        return getFunctionDelegate().hashCode()
    }
}
