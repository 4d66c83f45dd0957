// Bridge for the compiled (lowered) Compose code of the date-range picker: the minified name
// Z.y2_2 stands for material3 TextKt; b() hands on to Text(String …) with the same flags.
package Z;

import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.text.TextStyle;
import androidx.compose.ui.text.font.FontFamily;
import androidx.compose.ui.text.font.FontStyle;
import androidx.compose.ui.text.font.FontWeight;
import androidx.compose.ui.text.style.TextAlign;
import androidx.compose.ui.text.style.TextDecoration;
import kotlin.jvm.functions.Function1;

public final class y2_2 {
    public static void b(String text, Modifier modifier, long color, long fontSize, FontStyle fontStyle,
            FontWeight fontWeight, FontFamily fontFamily, long letterSpacing, TextDecoration textDecoration,
            TextAlign textAlign, long lineHeight, int overflow, boolean softWrap, int maxLines, int minLines,
            Function1 onTextLayout, TextStyle style, Composer composer, int changed, int changed1, int defaults) {
        // The method is looked up by reflection on each call. If TextKt lacks this name and
        // parameter list, Mangled throws IllegalStateException then, rather than failing when the
        // class is linked.
        Mangled.call(TextKt.class, "Text--4IGK_g",
                new Class<?>[] {String.class, Modifier.class, long.class, long.class, FontStyle.class,
                        FontWeight.class, FontFamily.class, long.class, TextDecoration.class, TextAlign.class,
                        long.class, int.class, boolean.class, int.class, int.class, Function1.class, TextStyle.class,
                        Composer.class, int.class, int.class, int.class},
                text, modifier, color, fontSize, fontStyle, fontWeight, fontFamily, letterSpacing, textDecoration,
                textAlign, lineHeight, overflow, softWrap, maxLines, minLines, onTextLayout, style, composer,
                changed, changed1, defaults);
    }
}
