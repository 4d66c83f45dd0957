package app.portfolio

import android.database.sqlite.SQLiteDatabase

/** IRR of each SGB held in a portfolio (see IrrPerHoldingTable). */
object IrrInSgbTable : IrrPerHoldingTable("irr_in_sgb", "ir_sgb", "sgb_id") {
    fun saveSgbIrr(db: SQLiteDatabase, portfolioId: Long, sgbId: Long,
                   irrO: Double?, irrR: Double?, irrH: Double?) = save(db, portfolioId, sgbId, irrO, irrR, irrH)
}
