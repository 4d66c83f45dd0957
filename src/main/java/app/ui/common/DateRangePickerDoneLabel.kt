/*
 * Implements the row-scoped lambda that DateRangePickerComposables.doneLabel hands to c_2.c under
 * key -833493961; unless skipped, it passes g_2.c(R.string.done, composer, 0) as the first
 * argument to y2_2.b, with the other arguments null, zero or false.
 */
package app.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import T0.g_2
import Z.y2_2
import `in`.synoren.myportfolio.R

internal object DateRangePickerDoneLabel : (RowScope, Composer, Int) -> Unit {
    override fun invoke(rowScope: RowScope, composer: Composer, changed: Int) {
        // The mask here is 0x11 against 16, not 3 against 2: if changed is 16, composer.skipping
        // decides, while if changed is 17, bit 0 stays set and the body runs.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -833493961, changed, -1,
                    "com.example.myportfolio.ui.common.ComposableSingletons\$DateRangePickerDialogKt.lambda-2.<anonymous> (DateRangePickerDialog.kt:48)"
                )
            }
            y2_2.b(
                g_2.c(R.string.done, composer, 0), null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0,
                null, null, composer, 0, 0, 131070
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
