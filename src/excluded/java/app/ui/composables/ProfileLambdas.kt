/*
 * Builds twenty function values, one for each ProfilesLambdaN object. Each one comes from passing
 * c_2.c a fixed Int key, false and that object, then casting the result to the object's own
 * function type. Kotlin runs this object's initializer on first access, so all twenty c_2.c calls
 * happen at that point, in declaration order.
 */
package app.ui.composables

import D.O_2
import F.p_2
import e0.n_2
import m0.c_2

// Composable lambda singletons of the profiles screen
object ProfileLambdas {
    /**
     * Each key here equals the first number that the matching object passes to q_2.S in its
     * render. For example, -938009954 appears both here and in ProfilesLambda1. Keep each pair
     * equal when editing either side.
     */
    val lambda1 = c_2.c(-938009954, false, ProfilesLambda1) as Function2<n_2, Int, Unit>
    val lambda2 = c_2.c(1924995812, false, ProfilesLambda2) as Function2<n_2, Int, Unit>
    val lambda3 = c_2.c(-1473437698, false, ProfilesLambda3) as Function2<n_2, Int, Unit>
    /**
     * The type arguments of these casts are erased at runtime, so only the Function2 or Function3
     * interface is checked. lambda4, lambda17 and lambda18 take three arguments, and the other
     * seventeen take two.
     */
    val lambda4 = c_2.c(1836143049, false, ProfilesLambda4) as Function3<p_2, n_2, Int, Unit>
    val lambda5 = c_2.c(2012391499, false, ProfilesLambda5) as Function2<n_2, Int, Unit>
    val lambda6 = c_2.c(1241472579, false, ProfilesLambda6) as Function2<n_2, Int, Unit>
    val lambda7 = c_2.c(2124180671, false, ProfilesLambda7) as Function2<n_2, Int, Unit>
    val lambda8 = c_2.c(-558008596, false, ProfilesLambda8) as Function2<n_2, Int, Unit>
    val lambda9 = c_2.c(1650917882, false, ProfilesLambda9) as Function2<n_2, Int, Unit>
    val lambda10 = c_2.c(-1073638301, false, ProfilesLambda10) as Function2<n_2, Int, Unit>
    val lambda11 = c_2.c(637640066, false, ProfilesLambda11) as Function2<n_2, Int, Unit>
    val lambda12 = c_2.c(906011067, false, ProfilesLambda12) as Function2<n_2, Int, Unit>
    val lambda13 = c_2.c(-898406247, false, ProfilesLambda13) as Function2<n_2, Int, Unit>
    val lambda14 = c_2.c(-1660491119, false, ProfilesLambda14) as Function2<n_2, Int, Unit>
    val lambda15 = c_2.c(-1042264646, false, ProfilesLambda15) as Function2<n_2, Int, Unit>
    val lambda16 = c_2.c(-1218074602, false, ProfilesLambda16) as Function2<n_2, Int, Unit>
    val lambda17 = c_2.c(-265341050, false, ProfilesLambda17) as Function3<O_2, n_2, Int, Unit>
    val lambda18 = c_2.c(1736545220, false, ProfilesLambda18) as Function3<O_2, n_2, Int, Unit>
    val lambda19 = c_2.c(-446390817, false, ProfilesLambda19) as Function2<n_2, Int, Unit>
    val lambda20 = c_2.c(-1592931330, false, ProfilesLambda20) as Function2<n_2, Int, Unit>
}
