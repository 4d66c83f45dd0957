// Bridge for the compiled (lowered) Compose code of the date-range picker: the minified name
// androidx.compose.foundation.layout.E_2 stands for PaddingKt (k() padding(horizontal, vertical)
// with its default flags).
package androidx.compose.foundation.layout

import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

object E_2 {
    fun k(modifier: Modifier, horizontal: Float, vertical: Float, defaults: Int, marker: Any?): Modifier =
        modifier.padding(
            horizontal = if (defaults and 1 != 0) Dp(0f) else Dp(horizontal),
            vertical = if (defaults and 2 != 0) Dp(0f) else Dp(vertical),
        )
}

// K_2 stands for SizeKt; h() is fillMaxWidth with its default flags (bit 0: fraction 1).
object K_2 {
    fun h(modifier: Modifier, fraction: Float, defaults: Int, marker: Any?): Modifier =
        modifier.fillMaxWidth(if (defaults and 1 != 0) 1f else fraction)
}
