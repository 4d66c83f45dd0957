@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package app.ui.common

import Z.o2_2
import androidx.compose.material3.DateRangePickerState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import m0.c_2

internal fun DateRangePickerDialogBody(
    state: DateRangePickerState,
    onDismiss: () -> Unit,
    onDone: () -> Unit,
    composer: Composer,
    changed: Int
) {
    // When the low two bits of changed are exactly 2 and composer.skipping is true,
    // composer.skipToGroupEnd() replaces the whole surface.
    if ((changed and 3) == 2 && composer.skipping) {
        composer.skipToGroupEnd()
    } else {
        if (isTraceInProgress()) {
            traceEventStart(
                1019056531, changed, -1,
                "com.example.myportfolio.ui.common.DateRangePickerDialog.<anonymous> (DateRangePickerDialog.kt:35)"
            )
        }
        // Key 1724412142 is the same key DateRangePickerContent reports to traceEventStart, so the
        // two must stay in step.
        o2_2.a(
            null, null, 0L, 0L, 0.0f, 0.0f, null,
            c_2.e(
                1724412142,
                true,
                { contentComposer: Composer, contentChanged: Int ->
                    DateRangePickerContent(state, onDismiss, onDone, contentComposer, contentChanged)
                },
                composer,
                54
            ) as (Composer, Int) -> Unit,
            composer, 12582912, 127
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
