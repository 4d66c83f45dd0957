/*
 * Holds four values, each the result of c_2.c on a key, false and one ChartCardLambda object, cast
 * to (n_2, Int) -> Unit; each key reappears in that object's q_2.S call.
 */
package app.ui.common

import e0.n_2
import m0.c_2

object ChartCardComposables {
    val chartCardLambda1: (n_2, Int) -> Unit =
        c_2.c(893859891, false, ChartCardLambda1) as (n_2, Int) -> Unit

    val chartCardLambda2: (n_2, Int) -> Unit =
        c_2.c(-117149858, false, ChartCardLambda2) as (n_2, Int) -> Unit

    val chartCardLambda3: (n_2, Int) -> Unit =
        c_2.c(-2122855211, false, ChartCardLambda3) as (n_2, Int) -> Unit

    val chartCardLambda4: (n_2, Int) -> Unit =
        c_2.c(-1205095318, false, ChartCardLambda4) as (n_2, Int) -> Unit
}
