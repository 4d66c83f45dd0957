package app.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import m0.c_2

object DateRangePickerComposables {
    val closeIcon: (Composer, Int) -> Unit =
        c_2.c(783312279, false, DateRangePickerCloseIcon) as (Composer, Int) -> Unit

    /**
     * This lambda takes a RowScope first, so its cast type differs from the first lambda's.
     */
    val doneLabel: (RowScope, Composer, Int) -> Unit =
        c_2.c(-833493961, false, DateRangePickerDoneLabel) as (RowScope, Composer, Int) -> Unit
}
