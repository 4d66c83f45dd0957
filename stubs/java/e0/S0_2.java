// Bridge for the compiled (lowered) Compose code of the date-range picker: the minified name
// e0.S0_2 stands for the runtime's RecomposeScopeImplKt; a() is updateChangedFlags.
package e0;

import androidx.compose.runtime.RecomposeScopeImplKt;

public final class S0_2 {
    public static int a(int flags) {
        return RecomposeScopeImplKt.updateChangedFlags(flags);
    }
}
