// Bridge for the compiled (lowered) Compose code of the date-range picker (DateRangePicker*.kt in
// this package): the minified member names it calls on served types, each handing on to the real
// member. Composer: w skipping, B skipToGroupEnd, u createNode, l apply.
package app.ui.common

import androidx.compose.runtime.Composer

internal fun Composer.w(): Boolean = skipping

internal fun Composer.B() = skipToGroupEnd()

@Suppress("UNCHECKED_CAST")
internal fun Composer.u(factory: Function0<*>) = createNode(factory as () -> Any?)

@Suppress("UNCHECKED_CAST")
internal fun Composer.l(value: Any?, block: Function2<*, *, *>) = apply(value, block as Any?.(Any?) -> Unit)
