// Bridge for the compiled (lowered) Compose code of the date-range picker: the minified name
// D.P_2 stands for foundation-layout RowScopeInstance (the receiver of a Row's content).
package D;

import androidx.compose.foundation.layout.RowScope;
import androidx.compose.foundation.layout.RowScopeInstance;

public final class P_2 {
    public static final RowScope a = RowScopeInstance.INSTANCE;
}
