// Bridge for the compiled (lowered) Compose code of the date-range picker: the minified name
// Q0.g_2 stands for ui ComposeUiNode; b_5 is its Companion, whose a()…e() are Constructor,
// SetCompositeKeyHash, SetMeasurePolicy, SetModifier and SetResolvedCompositionLocals.
package Q0;

import androidx.compose.ui.node.ComposeUiNode;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class g_2 {
    public static final Companion b_5 = new Companion();

    @SuppressWarnings("rawtypes")
    public static final class Companion {
        public Function0 a() { return ComposeUiNode.Companion.getConstructor(); }

        public Function2 b() { return ComposeUiNode.Companion.getSetCompositeKeyHash(); }

        public Function2 c() { return ComposeUiNode.Companion.getSetMeasurePolicy(); }

        public Function2 d() { return ComposeUiNode.Companion.getSetModifier(); }

        public Function2 e() { return ComposeUiNode.Companion.getSetResolvedCompositionLocals(); }
    }
}
