// Bridge for the compiled (lowered) Compose code of the date-range picker (DateRangePicker*.kt in
// this package): the minified member names it calls on served types, each handing on to the real
// member. Composer: w skipping, B skipToGroupEnd, s startRestartGroup, T changed, m
// changedInstance, z endRestartGroup, F currentCompositionLocalMap, x applier, v
// startReusableNode, o inserting, u createNode, H useNode, Q endNode, g rememberedValue, K
// updateRememberedValue, l apply; ScopeUpdateScope a updateScope; DateRangePickerState g
// selectedEndDateMillis.
package app.ui.common

import androidx.compose.material3.DateRangePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.runtime.ScopeUpdateScope

internal fun Composer.w(): Boolean = skipping

internal fun Composer.B() = skipToGroupEnd()

internal fun Composer.s(key: Int): Composer = startRestartGroup(key)

internal fun Composer.T(value: Any?): Boolean = changed(value)

internal fun Composer.m(value: Any?): Boolean = changedInstance(value)

internal fun Composer.z(): ScopeUpdateScope? = endRestartGroup()

internal fun ScopeUpdateScope.a(block: (Composer, Int) -> Unit) = updateScope(block)

internal fun Composer.F(): CompositionLocalMap = currentCompositionLocalMap

internal fun Composer.x(): Applier<*> = applier

internal fun Composer.v() = startReusableNode()

internal fun Composer.o(): Boolean = inserting

@Suppress("UNCHECKED_CAST")
internal fun Composer.u(factory: Function0<*>) = createNode(factory as () -> Any?)

internal fun Composer.H() = useNode()

internal fun Composer.Q() = endNode()

internal fun Composer.g(): Any? = rememberedValue()

internal fun Composer.K(value: Any?) = updateRememberedValue(value)

@Suppress("UNCHECKED_CAST")
internal fun Composer.l(value: Any?, block: Function2<*, *, *>) = apply(value, block as Any?.(Any?) -> Unit)

@OptIn(ExperimentalMaterial3Api::class)
internal fun DateRangePickerState.g(): Long? = selectedEndDateMillis
