package app.ui.common

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composer
import e0.q_2

internal object DateRangePickerLambda1 : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // When the low two bits of changed are exactly 2 and composer.skipping is true, composer.skipToGroupEnd()
        // runs instead of the icon.
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (q_2.J()) {
                q_2.S(
                    783312279, changed, -1,
                    "com.example.myportfolio.ui.common.ComposableSingletons\$DateRangePickerDialogKt.lambda-1.<anonymous> (DateRangePickerDialog.kt:45)"
                )
            }
            Z.L0_2.b(Icons.Default.Close, null, null, 0L, composer, 48, 12)
            if (q_2.J()) {
                q_2.R()
            }
        }
    }
}
