// Bridge for the compiled (lowered) Compose code of the date-range picker: the minified name
// T0.g_2 stands for ui-res StringResources; c() is stringResource(id).
package T0;

import androidx.compose.runtime.Composer;
import androidx.compose.ui.res.StringResources_androidKt;

public final class g_2 {
    public static String c(int id, Composer composer, int changed) {
        return StringResources_androidKt.stringResource(id, composer, changed);
    }
}
