/*
 * A fixed lambda object called with a Composer and a change mask. When the mask and
 * composer.skipping allow it, it skips its group. Otherwise it makes a single call to Z.L0_2.b,
 * passing Icons.Default.Close, the composer and fixed arguments.
 */
package app.ui.common

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal object DateRangePickerCloseIcon : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // When the low two bits of changed are exactly 2 and composer.skipping is true,
        // composer.skipToGroupEnd() runs instead of the icon.
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // The trace start and end events are each sent only while tracing is on, as one pair
            // per run.
            if (isTraceInProgress()) {
                traceEventStart(
                    783312279, changed, -1,
                    "com.example.myportfolio.ui.common.ComposableSingletons\$DateRangePickerDialogKt.lambda-1.<anonymous> (DateRangePickerDialog.kt:45)"
                )
            }
            Z.L0_2.b(Icons.Default.Close, null, null, 0L, composer, 48, 12)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
