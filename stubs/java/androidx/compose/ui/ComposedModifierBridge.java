// Bridge for the compiled (lowered) Compose code of the date-range picker: the minified name
// androidx.compose.ui.c_2.e: hands on to ComposedModifierKt.materializeModifier, which Kotlin
// source outside the library cannot reach.
package androidx.compose.ui;

import androidx.compose.runtime.Composer;

final class ComposedModifierBridge {
    static Modifier materialize(Composer composer, Modifier modifier) {
        return ComposedModifierKt.materializeModifier(composer, modifier);
    }
}
