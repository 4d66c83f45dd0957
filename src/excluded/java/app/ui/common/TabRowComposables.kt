/*
 * Each field casts the c_2.c result for one TabRow lambda object and its key to (n_2, Int) ->
 * Unit.
 */
package app.ui.common

import e0.n_2
import m0.c_2

object TabRowComposables {
    val tabRowLambda1: (n_2, Int) -> Unit =
        c_2.c(629567617, false, TabRowLambda1) as (n_2, Int) -> Unit

    val tabRowLambda2: (n_2, Int) -> Unit =
        c_2.c(424022408, false, TabRowLambda2) as (n_2, Int) -> Unit
}
