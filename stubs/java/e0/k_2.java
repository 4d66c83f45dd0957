// Bridge for the compiled (lowered) Compose code of the date-range picker: the minified name
// e0.k_2 stands for the runtime's ComposablesKt: a() the current composite key hash, c() invalidApplier.
package e0;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposablesKt;

public final class k_2 {
    public static int a(Composer composer, int changed) {
        return ComposablesKt.getCurrentCompositeKeyHash(composer, changed);
    }

    public static void c() {
        ComposablesKt.invalidApplier();
    }
}
