// Bridge for the compiled (lowered) Compose code of the date-range picker: the minified name
// D.O_2 stands for foundation-layout RowScope.
package D

import androidx.compose.foundation.layout.RowScope

typealias O_2 = RowScope

// D.h_2 stands for ColumnScope's weight with its default flags (bit 1: fill defaults to true).
object h_2 {
    fun a(scope: androidx.compose.foundation.layout.ColumnScope, modifier: androidx.compose.ui.Modifier, weight: Float, fill: Boolean, defaults: Int, marker: Any?): androidx.compose.ui.Modifier =
        with(scope) { modifier.weight(weight, if (defaults and 2 != 0) true else fill) }
}
