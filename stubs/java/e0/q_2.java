// Bridge for the compiled (lowered) Compose code of the date-range picker: the minified name
// e0.q_2 stands for the runtime's ComposerKt tracing calls: J isTraceInProgress, S traceEventStart,
// R traceEventEnd.
package e0;

import androidx.compose.runtime.ComposerKt;

public final class q_2 {
    public static boolean J() {
        return ComposerKt.isTraceInProgress();
    }

    public static void S(int key, int dirty1, int dirty2, String info) {
        ComposerKt.traceEventStart(key, dirty1, dirty2, info);
    }

    public static void R() {
        ComposerKt.traceEventEnd();
    }
}
