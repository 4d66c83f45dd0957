package app.ui.common

import D.O_2
import e0.n_2
import m0.c_2

object DateRangePickerComposables {
    val dateRangePickerLambda1: (n_2, Int) -> Unit =
        c_2.c(783312279, false, DateRangePickerLambda1) as (n_2, Int) -> Unit

    /**
     * This lambda takes an O_2 first, so its cast type differs from the first lambda's.
     */
    val dateRangePickerLambda2: (O_2, n_2, Int) -> Unit =
        c_2.c(-833493961, false, DateRangePickerLambda2) as (O_2, n_2, Int) -> Unit
}
