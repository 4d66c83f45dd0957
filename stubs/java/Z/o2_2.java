// Bridge for the compiled (lowered) Compose code of the date-range picker: the minified name
// Z.o2_2 stands for material3 SurfaceKt; a() hands on to Surface with the same flags.
package Z;

import androidx.compose.foundation.BorderStroke;
import androidx.compose.material3.SurfaceKt;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.Shape;
import kotlin.jvm.functions.Function2;

public final class o2_2 {
    public static void a(Modifier modifier, Shape shape, long color, long contentColor, float tonalElevation,
            float shadowElevation, BorderStroke border, Function2 content, Composer composer, int changed, int defaults) {
        Mangled.call(SurfaceKt.class, "Surface-T9BRK9s",
                new Class<?>[] {Modifier.class, Shape.class, long.class, long.class, float.class, float.class,
                        BorderStroke.class, Function2.class, Composer.class, int.class, int.class},
                modifier, shape, color, contentColor, tonalElevation, shadowElevation, border, content, composer,
                changed, defaults);
    }
}
