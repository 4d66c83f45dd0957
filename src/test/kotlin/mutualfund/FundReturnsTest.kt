/*
 * Checks the trailing-return and SIP-return loaders against a fresh database whose NAV cache holds
 * a curve of known growth. The init block fills the scheme's cache when the instance is built,
 * before either test runs. Both loaders therefore read the same synthetic NAVs, from 1 April 2021
 * to 28 June 2024.
 */
package mutualfund

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.portfolio.SchemesTable
import app.portfolio.freshDatabase
import kotlinx.coroutines.runBlocking
import org.joda.time.DateTimeConstants
import org.joda.time.Days
import org.joda.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FundReturnsTest {
    private val db = freshDatabase()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val sc = SchemesTable.insert(db.database, 1, "Fund", "119551")
    private val start = LocalDate(2021, 4, 1)
    private val end = LocalDate(2024, 6, 28)

    /**
     * Each NAV is 100 × 1.1^(days since start / 365). NAVs a year apart therefore differ by about
     * 10 %, for example 100 at the start and about 110 a year later.
     */
    init {
        // NAVs on working days only, growing 10 % a year.
        val navs = generateSequence(start) { it.plusDays(1) }.takeWhile { !it.isAfter(end) }
            .filter { it.dayOfWeek < DateTimeConstants.SATURDAY }
            .associate { it.toString() to (100 * Math.pow(1.1, Days.daysBetween(start, it).days / 365.0)).toString() }
        db.mutualFunds.updateNavCache("119551", navs, 1, false)
    }

    @Test
    fun trailingReturnsAnnualiseFromTheNavsOfTheCache() = runBlocking {
        val returns = loadTrailingReturns(context, sc).associateBy { it.period }
        assertEquals(listOf("One week", "One month", "Three months", "Six months", "One year", "Two years", "Three years"),
            returns.keys.toList())
        // Annualising three years of 10 % yearly growth gives back 0.10.
        assertEquals(0.10, returns.getValue("One year").absoluteReturn, 0.001)
        assertEquals(0.10, returns.getValue("Three years").annualisedReturn, 0.001)
        // Two years compound to 1.1 × 1.1 − 1 = 0.21.
        assertEquals(0.21, returns.getValue("Two years").absoluteReturn, 0.002)
    }

    @Test
    fun sipReturnsOfASteadilyGrowingFundMatchItsGrowth() = runBlocking {
        val sip = SipReturns.load(context, sc)
        // FY 2024-25 has under three months of NAVs; windows from FY 2023, 2022 and 2021 follow.
        assertEquals(listOf(LocalDate(2023, 4, 1), LocalDate(2022, 4, 1), LocalDate(2021, 4, 1)), sip.map { it.since })
        for (r in sip) for (x in listOf(r.monthly, r.quarterly, r.weekly)) assertEquals(0.10, x!!, 0.005)
    }
}
