// Bridge for the compiled (lowered) Compose code of the date-range picker: the minified name
// Z.f0_2 stands for material3 DateRangePickerKt; a() hands on to DateRangePicker with the same flags.
package Z;

import androidx.compose.material3.DatePickerColors;
import androidx.compose.material3.DatePickerFormatter;
import androidx.compose.material3.DateRangePickerKt;
import androidx.compose.material3.DateRangePickerState;
import androidx.compose.runtime.Composer;
import androidx.compose.ui.Modifier;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class f0_2 {
    public static void a(DateRangePickerState state, Modifier modifier, DatePickerFormatter dateFormatter,
            Function2<? super Composer, ? super Integer, Unit> title,
            Function2<? super Composer, ? super Integer, Unit> headline, boolean showModeToggle,
            DatePickerColors colors, Composer composer, int changed, int defaults) {
        DateRangePickerKt.DateRangePicker(state, modifier, dateFormatter, title, headline, showModeToggle, colors,
                composer, changed, defaults);
    }
}
