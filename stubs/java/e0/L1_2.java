// Bridge for the compiled (lowered) Compose code of the date-range picker: the minified name
// e0.L1_2 stands for the runtime's Updater (an inline value class over the Composer): a() wraps the
// composer, b() sets a node property when it is new or changed (Updater.set).
package e0;

import androidx.compose.runtime.Composer;
import java.util.Objects;
import kotlin.jvm.functions.Function2;

public final class L1_2 {
    public static Composer a(Composer composer) {
        return composer;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void b(Composer updater, Object value, Function2 block) {
        if (updater.getInserting() || !Objects.equals(updater.rememberedValue(), value)) {
            updater.updateRememberedValue(value);
            updater.apply(value, block);
        }
    }
}
