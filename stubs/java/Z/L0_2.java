// Bridge for the compiled (lowered) Compose code of the date-range picker: the minified name
// Z.L0_2 stands for material3 IconKt; b() hands on to Icon(ImageVector …) with the same flags.
package Z;

import androidx.compose.material3.IconKt;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.vector.ImageVector;

public final class L0_2 {
    public static void b(ImageVector imageVector, String contentDescription, Modifier modifier, long tint,
            Composer composer, int changed, int defaults) {
        Mangled.call(IconKt.class, "Icon-ww6aTOc",
                new Class<?>[] {ImageVector.class, String.class, Modifier.class, long.class, Composer.class,
                        int.class, int.class},
                imageVector, contentDescription, modifier, tint, composer, changed, defaults);
    }
}
