package mutualfund

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.portfolio.SchemesTable
import app.portfolio.freshDatabase
import app.ui.common.PeriodicReturns
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PeriodicReturnsTest {
    private val db = freshDatabase()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val sc = SchemesTable.insert(db.database, 1, "Fund", "119551")

    init {
        // No NAV near 30 Sep 2023: the days up to 29 Dec are filled in the cache, but only as
        // interpolated rows. 31 Dec 2023 and 31 Mar 2024 fall on Sundays.
        val navs = mapOf("2023-03-31" to 100.0, "2023-06-30" to 110.0, "2023-12-29" to 120.0,
            "2024-03-28" to 125.0, "2024-06-28" to 137.5)
        db.mutualFunds.updateNavCache("119551", navs.mapValues { it.value.toString() }, 1, false)
    }

    private fun List<PeriodicReturns>.rounded() = map { p ->
        listOf(p.year, p.quarter1, p.quarter2, p.quarter3, p.quarter4, p.annual).map { (it as? Double)?.let { x -> Math.round(x * 1e9) / 1e9 } ?: it }
    }

    @Test
    fun financialYearQuartersRunFromTheNavsAroundTheirEnds() = runBlocking {
        // FY 2024 has its first quarter only; FY 2023 misses Q2 and Q3 but keeps its annual
        // return; FY 2022 has just its last boundary and no return, so it is dropped.
        assertEquals(listOf(listOf(2024, 0.1, null, null, null, null), listOf(2023, 0.1, null, null, 0.041666667, 0.25)),
            loadPeriodicReturns(context, sc).rounded())
    }

    @Test
    fun calendarYearsStartFromTheNavAroundTheLastDecember() = runBlocking {
        assertEquals(listOf(listOf(2024, 0.041666667, 0.1, null, null, null), listOf(2023, null, 0.1, null, null, null)),
            loadPeriodicReturns(context, sc, financialYear = false).rounded())
    }
}
