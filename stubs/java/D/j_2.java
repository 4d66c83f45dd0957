// Bridge for the compiled (lowered) Compose code of the date-range picker: the minified name
// D.j_2 stands for foundation-layout ColumnScopeInstance (the receiver of a Column's content).
package D;

import androidx.compose.foundation.layout.ColumnScope;
import androidx.compose.foundation.layout.ColumnScopeInstance;

public final class j_2 {
    public static final ColumnScope a = ColumnScopeInstance.INSTANCE;
}
