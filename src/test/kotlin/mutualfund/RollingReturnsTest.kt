/*
 * Checks the statistics that RollingReturns.load builds from a scheme's cached NAVs. Each test
 * writes a NAV history for a new scheme through the scheme helper. It then reads the five-year
 * start date and, for one- and three-year windows, the spread, centre and share of windows per
 * return band.
 */
package mutualfund

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.portfolio.SchemesTable
import app.portfolio.freshDatabase
import kotlinx.coroutines.runBlocking
import org.joda.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.cbrt
import kotlin.math.sqrt

@RunWith(RobolectricTestRunner::class)
class RollingReturnsTest {
    private val db = freshDatabase()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Inserts the scheme row, writes its NAVs into the cache as strings and returns the id from
     * insert, so every test gets its own fund.
     */
    private fun scheme(code: String, navs: Map<String, Double>): Long =
        SchemesTable.insert(db.database, 1, "Fund $code", code).also {
            db.mutualFunds.updateNavCache(code, navs.mapValues { it.value.toString() }, 1, false)
        }

    @Test
    fun oneAndThreeYearWindowsEndOnEachNavOfTheLastFiveYears() = runBlocking {
        // 2018 lies before the five years: no window may start there (it would add +100 %).
        val sc = scheme("119551", mapOf("2018-01-01" to 50.0, "2019-01-01" to 100.0, "2019-06-01" to 100.0,
            "2020-01-01" to 110.0, "2020-06-01" to 95.0, "2021-01-01" to 137.5, "2022-01-01" to 137.5,
            "2023-01-01" to 158.125, "2024-01-01" to 142.3125))
        val r = RollingReturns.load(context, sc)!!
        assertEquals(LocalDate(2019, 1, 1), r.startDate)
        // One year: +10 %, -5 %, +25 %, 0, +15 %, -10 %; the window starting on 2019-01-01 counts.
        with(r.oneYear) {
            // Sorted, the six returns are -10, -5, 0, 10, 15 and 25 %. The median averages the
            // middle pair, (0 + 10) / 2 = 5 %. The mean is 0.35 / 6.
            assertEquals(listOf(-0.10, 0.25, 0.05, 0.35 / 6).map { round(it) }, listOf(minimum, maximum, median, mean).map { round(it) })
            // Population deviation: the squares 0.01 + 0.0025 + 0.0625 + 0 + 0.0225 + 0.01 =
            // 0.1075 are divided by 6, not 5, before the squared mean is taken off.
            assertEquals(sqrt(0.1075 / 6 - (0.35 / 6) * (0.35 / 6)), stdDev, 1e-9)
            // A return of exactly 0 falls in 0..8 %.
            assertEquals(listOf(2.0, 1.0, 1.0, 1.0, 0.0, 1.0).map { it / 6 },
                listOf(timesBelow0, times0To8, times8To12, times12To16, times16To20, timesAbove20))
        }
        // Three years, annualised: 137.5/100, 158.125/110 and 142.3125/137.5.
        with(r.threeYears) {
            // 1.035, 1.375 and 1.4375 give about 1.2, 11.2 and 12.9 % a year, so they land one
            // each in the 0..8, 8..12 and 12..16 % bands.
            assertEquals(listOf(cbrt(1.035) - 1, cbrt(1.4375) - 1, cbrt(1.375) - 1).map { round(it) },
                listOf(minimum, maximum, median).map { round(it) })
            assertEquals(listOf(1.0, 1.0, 1.0).map { it / 3 }, listOf(times0To8, times8To12, times12To16))
        }
    }

    @Test
    fun theNavFiveYearsBackMayLieUpToAWeekEarlierElseThereAreNone() = runBlocking {
        val early = scheme("119552", mapOf("2018-12-26" to 100.0, "2024-01-01" to 110.0))
        // Six days before 2019-01-01 still counts as the five-year start.
        assertEquals(LocalDate(2018, 12, 26), RollingReturns.load(context, early)!!.startDate)
        val young = scheme("119553", mapOf("2019-01-02" to 100.0, "2024-01-01" to 110.0))
        // One day after it does not, so there are no returns at all.
        assertNull(RollingReturns.load(context, young))
        assertNull(RollingReturns.load(context, scheme("119554", emptyMap())))
    }

    /**
     * Compares to nine decimals, so sums taken in another order still match.
     */
    private fun round(x: Double) = Math.round(x * 1e9) / 1e9
}
