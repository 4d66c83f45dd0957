// Bridge for the compiled (lowered) Compose code of the date-range picker: the minified name
// androidx.compose.ui.d_2 stands for Modifier (a_5 its Companion), androidx.compose.ui.c_2 for
// ComposedModifierKt (e() materializeModifier).
package androidx.compose.ui

import androidx.compose.runtime.Composer

object d_2 {
    val a_5: Modifier = Modifier
}

object c_2 {
    fun e(composer: Composer, modifier: Modifier): Modifier = ComposedModifierBridge.materialize(composer, modifier)
}
