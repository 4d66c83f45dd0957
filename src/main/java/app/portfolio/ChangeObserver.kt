/*
 * Forwards change notifications from the shared PortfolioDatabase to a callback. It registers in
 * init, so callbacks begin at construction and continue until unregister is called.
 */
package app.portfolio

import android.content.Context
import java.util.Observable
import java.util.Observer

class ChangeObserver(
    private val context: Context,
    private val onChange: (DbChange) -> Unit,
) : Observer {
    init {
        register()
    }

    fun register() {
        context.getDatabase().addObserver(this)
    }

    fun unregister() {
        context.getDatabase().deleteObserver(this)
    }

    override fun update(
        observable: Observable?,
        data: Any?,
    ) {
        // A payload that is not a DbChange, including null, arrives as DbChange.empty().
        onChange(data as? DbChange ?: DbChange.empty())
    }
}
