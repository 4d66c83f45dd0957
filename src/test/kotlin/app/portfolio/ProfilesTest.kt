/*
 * Exercises the portfolio repository's profile list through its add, rename, move, lookup and
 * delete calls. Results are checked against names, positions and row counts read straight from the
 * portfolios table. The fresh database already holds at least one profile, so assertions look at
 * the tail of the list or at counts rather than at the whole list.
 */
package app.portfolio

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfilesTest {
    private val db = freshDatabase()
    private val portfolios = db.portfolios

    private fun names() = db.strings("SELECT po_name FROM portfolios ORDER BY po_position")
    private fun idOf(name: String) = db.longs("SELECT po_id FROM portfolios WHERE po_name=?", name).single()

    @Test
    fun addRenameReorderFindAndDeleteProfiles() = runBlocking {
        assertTrue(portfolios.addPortfolio("Family").isSuccess)
        assertTrue(portfolios.addPortfolio("Kids").isSuccess)
        val start = names()
        assertEquals(listOf("Family", "Kids"), start.takeLast(2))

        assertTrue(portfolios.renamePortfolio(idOf("Kids"), "Children").isSuccess)
        // Moves the last profile (index size − 1) to index 0. The positions must then run exactly
        // from 0 to size − 1, with no gaps or repeats.
        portfolios.movePortfolio(start.size - 1, 0)
        assertEquals("Children", names().first())
        assertEquals((0 until start.size).toList(), db.longs("SELECT po_position FROM portfolios ORDER BY po_position").map { it.toInt() })

        val uuid = db.strings("SELECT po_uuid FROM portfolios WHERE po_name='Family'").single()
        // getPortfolioName finds a profile by its po_uuid, not by its id.
        assertEquals("Family", portfolios.getPortfolioName(uuid))

        assertTrue(portfolios.deletePortfolio(idOf("Family")).isSuccess)
        assertFalse("Family" in names())
    }

    @Test
    fun emptyNameIsRefusedAndAtMostHundredProfilesExist() = runBlocking {
        // The empty name is refused. The loop then shows that a repeated name such as "P" is
        // accepted. The count includes the profiles the database starts with.
        assertFalse(portfolios.addPortfolio("").isSuccess)
        while (db.longs("SELECT COUNT(*) FROM portfolios").single() < 100) {
            assertTrue(portfolios.addPortfolio("P").isSuccess)
        }
        // Once 100 profiles exist, the next add fails and leaves the count at 100.
        val refused = portfolios.addPortfolio("One more")
        assertFalse(refused.isSuccess)
        assertEquals(100L, db.longs("SELECT COUNT(*) FROM portfolios").single())
    }

    @Test
    fun deletingTheLastProfileBringsPrimaryBackAndRemovesItsRows() = runBlocking {
        // Deleting every profile succeeds for each one, and the list then holds a single profile
        // named Primary.
        for (id in db.longs("SELECT po_id FROM portfolios")) assertTrue(portfolios.deletePortfolio(id).isSuccess)
        assertEquals(listOf("Primary"), names())
        val po = idOf("Primary")
        val sc = SchemesTable.insert(db.database, 1, "Fund", "119551")
        assertTrue(db.mutualFunds.addInvestment(po, sc, org.joda.time.LocalDate(2024, 1, 1), 1000.0, 0.0, 10.0, 100.0).isSuccess)
        portfolios.addPortfolio("Other")
        // With Other present, Primary can be deleted, and its transactions go with it: no row
        // keeps its tr_po_id.
        assertTrue(portfolios.deletePortfolio(po).isSuccess)
        assertEquals(0L, db.longs("SELECT COUNT(*) FROM transactions WHERE tr_po_id=?", po).single())
        assertEquals(listOf("Other"), names())
    }
}
