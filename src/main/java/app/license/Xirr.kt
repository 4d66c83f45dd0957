/*
 * Computes an annualised internal rate of return for cash flows, given either as day offsets or as
 * dates turned into days since the earliest one. A coarse bisection finds a starting rate, and
 * Newton's method then refines it. NaN is returned for empty input, or when Newton does not settle
 * within 100 steps.
 */
package app.license

import org.joda.time.Days
import org.joda.time.LocalDate
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.pow

object Xirr {
    // Public API for simpler usage
    fun xirr(cashFlows: List<Pair<Int, Double>>, guess: Double = 0.1): Double {
        if (cashFlows.isEmpty()) return Double.NaN
        return NewtonSolver(cashFlows, guess).solve()
    }

    // Date-based convenience API; cash flows are sorted by date unless already sorted
    fun xirrWithDates(
        cashFlows: List<Pair<LocalDate, Double>>?,
        isSorted: Boolean = false,
        guess: Double = 0.1
    ): Double {
        if (cashFlows.isNullOrEmpty()) return Double.NaN

        val sorted = if (!isSorted) cashFlows.sortedWith { a, b -> a.first.compareTo(b.first) } else cashFlows
        val baseDate = sorted.first().first

        // Offsets count days from the earliest date, so the first flow is at 0 and later ones are
        // positive.
        val days = sorted.map { Pair(Days.daysBetween(baseDate, it.first).getDays(), it.second) }
        return NewtonSolver(days,guess).solve()
    }

    // Private implementation details
    private class NewtonSolver(
        private val cashFlows: List<Pair<Int, Double>>,
        private val rate: Double
    ) {
        private val maxIterations: Int = 100

        fun solve(): Double {
            var r = BisectionSolver(cashFlows, rate).solve()
            // If no sign change was bracketed, Newton starts from the caller's guess instead.
            if (r.isNaN()) r = rate

            repeat(maxIterations) {
                // Calculate PV and its derivative
                val pv = calculatePV(r)
                val dPV = calculateDPV(r)

                // Newton update: x = x - f(x)/f'(x)
                val nextRate = r - pv / dPV

                // Check convergence
                if ((nextRate - r).absoluteValue <= 0.0001) return r

                r = nextRate
            }

            return Double.NaN
        }

        /**
         * Each flow is discounted by (1+r) to the power of minus its years after the first flow.
         * For example, -1000 at day 0 and 1100 at day 365 give -1000 + 1100/(1+r), which is zero
         * at r = 0.1.
         */
        private fun calculatePV(r: Double): Double {
            val baseDate = cashFlows.first().first
            return cashFlows.sumOf { (date, amount) ->
                val years = (baseDate - date) / 365.0
                amount * (1 + r).pow(years)
            }
        }

        private fun calculateDPV(r: Double): Double {
            val baseDate = cashFlows.first().first
            return cashFlows.sumOf { (date, amount) ->
                val years = (baseDate - date) / 365.0
                // This is the derivative of each PV term with respect to r, used for the Newton
                // step.
                amount * years * (1 + r).pow(years - 1)
            }
        }
    }

    private class BisectionSolver(
        private val cashFlows: List<Pair<Int, Double>>,
        private val guess: Double
    ) {
        private val maxIterations: Int = 108
        private val tolerance: Double = 1e-12

        private fun calculateNPV(rate: Double): Double {
            val baseDate = cashFlows.first().first
            return cashFlows.sumOf { (date, amount) ->
                val years = (baseDate - date) / 365.0
                // Rates at or below -1 are clamped just above it, so the base stays positive and
                // fractional powers do not yield NaN.
                amount * (1 + if (rate <= -1) -1 + tolerance else rate).pow(years)
            }
        }

        private data class Bracket(val low: Double, val high: Double)

        private fun findBracket(): Bracket? {
            var lower = guess
            var upper = guess
            var lowerNPV = calculateNPV(lower)
            var upperNPV = lowerNPV
            var i = 0

            /**
             * Widens the interval by 0.5 on each side per round, lower side first, until the NPV
             * signs differ or 108 rounds pass. For example, guess 0.1 tries -0.4, then 0.6, then
             * -0.9.
             */
            while (lowerNPV * upperNPV > 0 && i < maxIterations) {
                lower -= 0.5
                lowerNPV = calculateNPV(lower)
                if (lowerNPV * upperNPV <= 0) break

                upper += 0.5
                upperNPV = calculateNPV(upper)
                i++
            }

            return if (lowerNPV * upperNPV <= 0) Bracket(lower, upper) else null
        }

        fun solve(fast: Boolean = true): Double {
            val bracket = findBracket() ?: return Double.NaN
            var low = bracket.low
            var high = bracket.high
            var mid = 0.0
            // The default fast mode stops after 8 halvings, giving only a rough rate for Newton to
            // refine.
            val iterations = if (fast) 8 else maxIterations

            repeat(iterations) {
                mid = (low + high) / 2
                val midNPV = calculateNPV(mid)

                if (abs(midNPV) <= tolerance ||
                    ((high - low) / 2) < 0.0001
                ) {
                    return mid
                }

                if (midNPV * calculateNPV(low) > 0) low = mid else high = mid
            }
            return mid
        }
    }
}
